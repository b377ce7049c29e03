package net.mivorio.dev715649.app1009484;

final class Audio569357$18
  implements Runnable
{
  final Audio569357 activity;
  final AudioItem item;

  Audio569357$18(Audio569357 paramAudio569357, AudioItem paramAudioItem)
  {
    activity = paramAudio569357;
    item = paramAudioItem;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Audio569357.access$4600(activity);
    Audio569357.access$4800(activity);
    activity.infoTitle = this.item.title;
    activity.infoAlbum = "";
    activity.infoArtist = "";
    activity.infoYear = "";
    activity.infoComment = "";
    activity.infoUrl = this.item.url;
    Audio569357.access$4300(activity);
    activity.refreshInfoDialog = true;
    activity.showDialog(2);
  }
}
