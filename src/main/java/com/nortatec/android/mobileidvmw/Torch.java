/*
 * Cycles a camera flash mode from AUTO to ON to OFF and back to AUTO on each button press, shows
 * the matching icon, and applies the mode to the camera on a worker thread. When the camera lacks
 * the chosen mode, the flash is set OFF and the button is hidden. A press while the previous
 * worker is still alive is ignored. The state starts at AUTO and is applied as soon as setCamera
 * is called.
 */
package com.nortatec.android.mobileidvmw;

import android.hardware.Camera;
import android.view.View;
import android.widget.Button;

import java.util.List;

public class Torch {
	private Button bTorch = null;
	private Camera mCamera = null;
	private torchstate ts = torchstate.AUTO;
	private Thread t = null;
	// setTorchState also runs on torchButtonThread: the button is changed on the UI thread
	private final Runnable hideTorchButton = new Runnable() {
		public void run() {
			bTorch.setVisibility(View.INVISIBLE);
			bTorch.setEnabled(false);
		}
	};
	
	/**
	 * Unlike the constructor, this attaches no click listener; it only swaps the button and shows
	 * the icon for the current state.
	 */
	public void setTorchButton(Button b)
	{
		bTorch = b;
		setTorchButtonIcon();
	}

	/**
	 * Applies the current state to the new camera on the caller's thread.
	 */
	public void setCamera(Camera c)
	{
		mCamera = c;
		setTorchState();
	}

	Torch(Button b) {
		bTorch = b;
		bTorch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				torchButtonPress();
		    }

		});
		setTorchButtonIcon();
	}

	public void torchButtonPress()
	{
		// Without a camera or button the state does not advance, but a worker still starts; with
		// no camera, setTorchState then returns without changing anything.
		if (t == null || !t.isAlive())
		{
			setTorchButtonNextState();
			setTorchButtonIcon();
			t = new Thread(new torchButtonThread(mCamera, ts));
			t.start();
		}
	}
	
	/**
	 * ON and AUTO are set only when the camera lists them, while OFF is applied without checking
	 * the list.
	 */
	private void setTorchState()
	{
		if (mCamera != null) {
			Camera.Parameters p = mCamera.getParameters();
			// null when the camera has no flash
			List<String> flashModes = p.getSupportedFlashModes(); 
			if (ts == torchstate.ON)
			{
	        	if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_ON))
	        	{
	        		p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
	        	} else {
	        		bTorch.post(hideTorchButton);
	        		p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	        	}
			}
			if (ts == torchstate.AUTO)
			{
	        	if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO))
	        	{
	        		p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
	        	} else {
	        		bTorch.post(hideTorchButton);
	        		p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	        	}
			}
			if (ts == torchstate.OFF)
			{
		        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}
	        mCamera.setParameters(p);
		}
	}
	
	private void setTorchButtonIcon()
	{
		if (bTorch != null)
		{
			if (ts == torchstate.AUTO)
				bTorch.setBackgroundResource(R.drawable.ic_flash_auto_holo_light);
			else if (ts == torchstate.ON)
				bTorch.setBackgroundResource(R.drawable.ic_flash_on_holo_light);
			else if (ts == torchstate.OFF)
				bTorch.setBackgroundResource(R.drawable.ic_flash_off_holo_light);
		}

	}

	private void setTorchButtonNextState()
	{
		if (bTorch != null && mCamera != null)
		{
			if (ts == torchstate.AUTO)
				ts = torchstate.ON;
			else if (ts == torchstate.ON)
				ts = torchstate.OFF;
			else if (ts == torchstate.OFF)
				ts = torchstate.AUTO;
		}

	}

	enum torchstate { ON, OFF, AUTO }; 

	private class torchButtonThread implements Runnable {
		private Camera mCamera;
		private torchstate ts;
		private torchButtonThread(Camera c, torchstate t)
		{
			mCamera = c;
			ts = t;
		}
		
		/**
		 * Calls the outer setTorchState, which uses Torch's mCamera and ts as they are when the
		 * thread runs.
		 */
		@Override
		public void run() {
	        setTorchState();
		}
	}
}
