package com.mivorio.dev137436.app270578;

/**
 * Keeps the failed stream's uri on the owner only for statuses -3 and -1. Every other status is dropped.
 */
final class Radio64552MetadataListener implements MetadataLookupTask.Listener {
    final Radio64552 owner;
    final AudioItem item;

    Radio64552MetadataListener(Radio64552 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfo(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String uri, int status) {
        switch (status) {
            case -3:
            case -1:
                owner.lastBadHtml = uri;
                break;
            default:
                break;
        }
    }
}
