/*
 * Shows the track-info dialog for an item whose tags are not read. It closes dialog 3, clears the
 * owner's running lookup and pending item, and fills only the title and description.
 */
package com.mivorio.dev137436.app270578;

final class Radio64552ShowTrackInfoRunnable implements Runnable {
    final Radio64552 owner;
    final AudioItem item;

    Radio64552ShowTrackInfoRunnable(Radio64552 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        // Tags from an earlier item are reset to empty so none of them carries over.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
