/*
 * Closes dialog 3 and clears the owner's pending track task and item. It then fills the track info
 * fields from the item alone, leaving artist, album, year and shoutcast blank, and opens dialog 2.
 */
package com.mivorio.dev137436.app270578;

final class Podcast7942ShowTrackInfoRunnable implements Runnable {
    final Podcast7942 owner;
    final AudioItem item;

    Podcast7942ShowTrackInfoRunnable(Podcast7942 owner, AudioItem item) {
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
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
