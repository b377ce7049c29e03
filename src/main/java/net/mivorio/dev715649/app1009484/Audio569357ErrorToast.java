package net.mivorio.dev715649.app1009484;

import android.widget.Toast;

final class Audio569357ErrorToast implements Runnable {
	final Audio569357 activity;

	Audio569357ErrorToast(Audio569357 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio569357.DIALOG_TRACK_INFO_PROGRESS);
		// The progress dialog is closed and a long toast reports the failure.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
