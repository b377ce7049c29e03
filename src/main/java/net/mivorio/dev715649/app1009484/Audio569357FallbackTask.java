/*
 * Shows the track-info dialog with only the item's own title and description. It closes the
 * progress dialog and resets the activity's track-info fields first, then blanks album, artist,
 * year and the stream field before opening the dialog.
 */
package net.mivorio.dev715649.app1009484;

final class Audio569357FallbackTask
  implements Runnable
{
  final Audio569357 activity;
  final AudioItem item;

  Audio569357FallbackTask(Audio569357 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(Audio569357.DIALOG_TRACK_INFO_PROGRESS);
    activity.clearStaleTrackInfo();
    activity.initializeTrackInfo();
    activity.trackInfoTitle = this.item.title;
    activity.trackInfoAlbum = "";
    activity.trackInfoArtist = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = this.item.description;
    activity.setIcyControlsVisible();
    activity.showingTrackInfo = true;
    activity.showDialog(Audio569357.DIALOG_TRACK_INFO);
  }
}
