/*
 * Takes the tags a lookup read for an item and shows them in dialog 2 after closing dialog 3. It
 * first clears the owner's record of the running lookup and of the pending item.
 */
package com.mivorio.dev137436.app270578;

final class Radio64552TrackInfoCallback implements TrackInfoListener {
    final Radio64552 owner;
    final AudioItem item;

    Radio64552TrackInfoCallback(Radio64552 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // When info is null the tags could not be read, but the dialog still opens, with empty
        // artist, album and year.
        if(info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
