package com.dalvavan.torchlib.view;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.MediaController;

public class NoHideMediaController extends MediaController {

	public NoHideMediaController(Context context) {
		super(context);
	}

	/**
	 * Hiding is ignored, so timeouts and touches leave the controller visible; masterHide really
	 * hides it.
	 */
	public void hide() {
		// Do nothing
	}
	
	public void masterHide() {
		super.hide();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back goes to the hosting activity, once a press, when the key comes up, instead of being
		// consumed by the controller; other contexts get the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Context context = getContext();
			if (context instanceof Activity) {
				if (event.getAction() == KeyEvent.ACTION_UP)
					((Activity)context).onBackPressed();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

}
