/*
 * Turns Android touch, gamepad and keyboard input into emulator joystick, key and mouse calls on
 * game's JNI methods. Touch pointers go through the hit test chosen by touchMode, which fills a
 * direction of 0, 1 or 3 per axis plus a fire flag. Stick and hat motion goes through per-device
 * dead zones. SetJoyResult compares each report with the last state stored per id in touchStatus
 * and sends only the releases and presses that changed. Gamepads get ports in order of first
 * event, kept in mJoyPort. Key presses and releases are queued under dataLock and flushed by
 * doFrameCalc once per frame.
 */
package com.pelridex.c64emulator;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class C64InputView extends C64RenderView implements InputManager.InputDeviceListener {

	public C64InputView(Context context, AttributeSet attrs) {
		super(context, attrs);
	
	}
	public C64InputView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}
	
	/**
	 * Mutable int box, so the Touch_* hit tests can hand back x and y directions through their
	 * parameters.
	 */
	class WrapInt {
		public WrapInt(int i) {value = i ;};
		int value;
	}
	
	/**
	 * Pointer ids that own the direction and the fire button; -1 means no pointer owns it.
	 */
	int touchMoveID = -1;
	int touchFireID = -1;
	/**
	 * Last state sent per report id: left holds the x direction, top the y direction and bottom
	 * the fire flag.
	 */
	Map<Integer, Rect>  touchStatus = new HashMap<Integer, Rect>();
	
	class JoyAxis {
		float mDeadZone = 0.2f;
		public void set(InputEvent ev, int axis) {
			InputDevice.MotionRange r = ev.getDevice().getMotionRange(axis, ev.getSource());
			if (r != null) {
				// Dead zone is 10% of the axis range, and never less than its flat value; for an
				// axis from -1 to 1, the range is 2, giving 2*20/100/2 = 0.2. With no range the
				// default 0.2 stays.
				mDeadZone = r.getRange()*20.0f/100.0f/2.0f;
				if (mDeadZone < r.getFlat())
					mDeadZone = r.getFlat();
			}
		}
		public int value(float ax) {
			if (Math.abs(ax) > mDeadZone) {
				// Negative deflection maps to 1, positive to 3, matching the touch direction
				// codes.
				return ax < 0 ? 1 : 3;
			}
			return 0;
		}
	}
	class JoyInput {
		JoyAxis mAxisX[];
		JoyAxis mAxisY[];
		JoyInput(InputEvent ev) {
			set(ev);
		}
		public void set(InputEvent ev) {
			mAxisX = new JoyAxis[]{ new JoyAxis(), new JoyAxis(), new JoyAxis() };
			mAxisY = new JoyAxis[]{ new JoyAxis(), new JoyAxis(), new JoyAxis() };

			mAxisX[0].set(ev, MotionEvent.AXIS_X);
			mAxisX[1].set(ev, MotionEvent.AXIS_HAT_X);
			mAxisX[2].set(ev, MotionEvent.AXIS_Z);

			mAxisY[0].set(ev, MotionEvent.AXIS_Y);
			mAxisY[1].set(ev, MotionEvent.AXIS_HAT_Y);
			mAxisY[2].set(ev, MotionEvent.AXIS_RZ);
		}
		public int x(MotionEvent ev) {
			// The analog stick wins; the hat is read only while the stick sits inside its dead
			// zone.
			int ret = mAxisX[0].value(ev.getAxisValue(MotionEvent.AXIS_X));
			if (ret == 0) {
				ret = mAxisX[1].value(ev.getAxisValue(MotionEvent.AXIS_HAT_X));
			}			
			return ret;
		}
		public int y(MotionEvent ev, boolean swap) {
			int ret = mAxisY[0].value(ev.getAxisValue(MotionEvent.AXIS_Y));
			if (ret == 0) {
				ret = mAxisY[1].value(ev.getAxisValue(MotionEvent.AXIS_HAT_Y));
			}			
			// Inverting swaps 1 and 3 and leaves a centred 0 as is.
			if (swap && ret > 0) {
				return ret == 1 ? 3 : 1;
			}
			return ret;
		}
	}
	/**
	 * Keyed by input device id; mJoyPort gives each device a port number in order of first event.
	 */
	Map<Integer, JoyInput> mJoyInput = new HashMap<Integer, JoyInput>();
	Map<Integer, Integer> mJoyPort = new HashMap<Integer, Integer>();
	
	@Override
	public void onInputDeviceAdded(int deviceId) {
	}
	@Override
	public void onInputDeviceRemoved(int deviceId) {
		// -1 for an unknown device, which makes the loop below change nothing.
		int port = mJoyPort.containsKey(deviceId) ? mJoyPort.get(deviceId) : -1;	
		
		// shift the ports above the removed one down to close the gap
		for (Map.Entry<Integer, Integer> a : mJoyPort.entrySet()) {
			if (port != -1 && a.getValue() > port) {
				a.setValue(a.getValue()-1);
			}
		}
		mJoyInput.remove(deviceId);
		mJoyPort.remove(deviceId);
		// With no gamepad left, the touch overlay is drawn again.
		if (mJoyInput.size() == 0)
			render_overlay = true;
	}
	@Override
	public void onInputDeviceChanged(int deviceId) {
		// Dropping the device makes its next event rebuild its axis ranges through
		// onInputDeviceAdded(InputEvent).
		onInputDeviceRemoved(deviceId);
	}
	private void onInputDeviceAdded(InputEvent ev) {
		if (mJoyInput.get(ev.getDeviceId()) == null) {
			if (ev.getDevice() != null) {
				mJoyInput.put(ev.getDeviceId(), new JoyInput(ev));
				// The map size is the next free port while ports stay contiguous, which
				// onInputDeviceRemoved keeps so.
				mJoyPort.put(ev.getDeviceId(), mJoyPort.size());
			}
		}		
	}
	
	public void showSoftKeyboard() {
		InputMethodManager imm =(InputMethodManager)game.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);	
	}
	
    @Override
    public boolean onGenericMotionEvent(MotionEvent ev) {
    	
    	// Only joystick or gamepad motion is handled here; other sources go to the superclass.
    	if ((ev.getSource() & (InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_GAMEPAD))!= 0) {

    		if (ev.getAction() == MotionEvent.ACTION_MOVE && ev.getDeviceId() != -1) {
    			onInputDeviceAdded(ev);
    			
    			JoyInput joy = mJoyInput.get(ev.getDeviceId());
    			// 0xff marks an unmapped device, so it fails the port < 2 test and only the first
    			// two devices drive a port.
    			int port = mJoyPort.containsKey(ev.getDeviceId()) ? mJoyPort.get(ev.getDeviceId()) : 0xff;		
    			if (joy != null && port < 2) {
    				if (gamepad_player2)
    					port ^= 0x01;
    				else 
    					render_overlay = false;
		    		
	    			// gamepad axes get their own entry in touchStatus, apart from touch pointer ids
	    			SetJoyResult(0x0D5034A0 + port, joy.x(ev), joy.y(ev, gamepad_inverty), 0, 4 + port);
    			}
				// Joystick moves are consumed even when no port was driven.
				return true;
    		}

    	}
        return super.onGenericMotionEvent(ev);

    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		int pointerIndex = event.getActionIndex();
		
		int w = getWidth();
		int h = getHeight();
		for (int pid = 0; pid < event.getPointerCount(); ++pid) {
			int touchID = event.getPointerId(pid);		
			
			WrapInt x2 = new WrapInt(0);
			WrapInt y2 = new WrapInt(0);
			boolean isTouch = false;
			boolean doFire = false;

			// MOVE and DOWN evaluate every pointer; POINTER_DOWN only evaluates the pointer that
			// went down.
			if (action == MotionEvent.ACTION_MOVE ||  action == MotionEvent.ACTION_DOWN
					|| (pid == pointerIndex && action == MotionEvent.ACTION_POINTER_DOWN)) {
				
		    	int touch_x = (int)event.getX(pid);
		    	int touch_y = (int)event.getY(pid);
		    	
				render_overlay = true;

				// A touch claimed by Touch_action gives no direction and no fire.
				if (Touch_action(touch_x, touch_y, w, h)) {
				} else {
					switch (touchMode) {
					case 0: isTouch = Touch_hand_c(x2, y2, touch_x, touch_y, w, h);
						break;
					case 1: isTouch = Touch_hand_r(x2, y2, touch_x, touch_y, w, h);
						break;
					case 2: isTouch = Touch_hand_l(x2, y2, touch_x, touch_y, w, h);
						break;
					case 3: isTouch = Touch_pointer(x2, y2, touch_x, touch_y, w, h);
						break;
					case 1000: isTouch = Touch_presentation(x2, y2, touch_x, touch_y, w, h);						
						break;
					}
				}
				boolean isMove = !(x2.value == 0 && y2.value == 0);

				// The first pointer that gives a direction owns movement; if it also owned fire,
				// it gives that up.
				if (-1 == touchMoveID && isMove) {
					touchMoveID = touchID;
					if (touchFireID == touchID) 
						touchFireID = -1;
				}
				
				// A fire touch from a second pointer counts while another pointer owns movement.
				boolean fireWhileMoving = isTouch && -1 != touchMoveID && touchMoveID != touchID;
				
				if (isTouch && -1 == touchMoveID) {
					doFire = true;
				}

				if (-1 == touchFireID && (doFire || fireWhileMoving)) {
					touchFireID = touchID;
				}
				
				// The fire owner reports fire with no direction, and every other pointer reports
				// no fire.
				if (touchFireID == touchID) {
					doFire = true;
					x2.value = 0;
					y2.value = 0;
				} else
					doFire = false;
				
			}		
			
			// A lifted or cancelled pointer skips the block above, so it reports all zeros, and it
			// gives up any ownership.
			if ((action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP ||
					(pid == pointerIndex && action == MotionEvent.ACTION_POINTER_UP))) {
				if (touchMoveID == touchID)
					touchMoveID = -1;
				if (touchFireID == touchID) 
					touchFireID = -1;
			}			

			// POINTER_DOWN and POINTER_UP report only the pointer they concern; other actions
			// report every pointer.
			if ((action != MotionEvent.ACTION_POINTER_DOWN && action != MotionEvent.ACTION_POINTER_UP) ||
					pid == pointerIndex ) {
				SetJoyResult(touchID, x2.value, y2.value, doFire ? 1:0, 0x03);
				if (touchMode == 1000)
					SetJoyResult(0x0D5034C0 + touchID , x2.value, y2.value, doFire ? 1:0, 0x05);
			}
		}
		
		return true;
	}
	
	boolean Touch_action(int x, int y, int w, int h) {
		return false;		
	}
	
	boolean Touch_presentation(WrapInt x, WrapInt y, int touch_x, int touch_y, int w, int h) {
		return true;
	}
	
	boolean Touch_hand_c(WrapInt x, WrapInt y, int touch_x, int touch_y, int w, int h) {


    	// Example: w=1000, h=600, touchDead=5 gives areax=150, areay=120, areaa=50, centre
    	// (500,300). A touch at (600,300) sets x=3 and returns false, and (510,310) sets nothing
    	// and returns true.
    	int areax = w*15/100;
    	int areay = h*20/100;
    	int areaa = (int)(touchDead*w/100.0f);
    	int x1 = w / 2;
    	int y1 = h / 2;
    	int x2 = touch_x - x1;
    	int y2 = touch_y - y1;
    	
    	// bottom corners act as fire buttons
    	if (touch_y >= h - areay) {
        	if (touch_x < areax || touch_x > w - areax) {
	        	return true;
    		}
    	}
    	
		if (Math.abs(y2) > areaa) {
			y.value = y2 < 0 ? 1 : 3;
		}
		if (Math.abs(x2) > areaa) {
			x.value = x2 < 0 ? 1 : 3;
		}
		
    	// Fire only when the touch is within the dead radius of the centre on both axes.
    	return x.value == 0 && y.value == 0;
	}
	
	boolean Touch_hand_r(WrapInt x, WrapInt y, int touch_x, int touch_y, int w, int h) {

    	// The right strip spans touchDead*6 percent of the width; with w=1000 and touchDead=5:
    	// areaw=300, areas=700, areaa=50, centre x=850.
    	int areaw = (int)(touchDead*6.0f*w/100.0f);
    	int areah = areaw*w/h;
    	int areas = w - areaw;
    	int areaa = (int)(touchDead*w/100.0f);
    	int x1 = areas + areaw / 2;
    	int y1 = h / 2;
    	int x2 = touch_x - x1;
    	int y2 = touch_y - y1;
    	
    	if (touch_x < areas) {
        	// Left of the strip it is fire when more than 2*areaa away from its edge; in the
        	// example, x<600 fires and 600..699 gives nothing.
        	return touch_x < areas - areaa*2;
    	}
    	
		if (Math.abs(y2) > areaa) {
			y.value = y2 < 0 ? 1 : 3;
		}
		if (Math.abs(x2) > areaa) {
			x.value = x2 < 0 ? 1 : 3;
		}
		
		return false;
	}

	/**
	 * Mirror of Touch_hand_r with the strip on the left edge, its centre at areaw/2.
	 */
	boolean Touch_hand_l(WrapInt x, WrapInt y, int touch_x, int touch_y, int w, int h) {

    	int areaw = (int)(touchDead*6.0f*w/100.0f);
    	int areas = areaw;
    	int areaa = (int)(touchDead*w/100.0f);
    	int x1 = areaw / 2;
    	int y1 = h / 2;
    	int x2 = touch_x - x1;
    	int y2 = touch_y - y1;
    	
		if (touch_x < areas) {
			if (Math.abs(y2) > areaa) {
				y.value = y2 < 0 ? 1 : 3;
			}
			if (Math.abs(x2) > areaa) {
				x.value = x2 < 0 ? 1 : 3;
			}
			return false;
		}
    	
    	return touch_x >= areas + areaa*2;
	}
	
	boolean Touch_pointer(WrapInt x, WrapInt y, int touch_x, int touch_y, int w, int h) {

    	// Each pointer position becomes a mouse click in view coordinates; no joystick direction
    	// or fire comes from this mode.
    	game.setMouseClickJNI(touch_x, touch_y, w, h, 1);		
		return false;
	}
	
	private void SetJoyResult(int joyId, int x, int y, int b, int joyNum) {
		Rect old;

		if (touchStatus.containsKey(joyId))
			old = touchStatus.get(joyId);
		else 
			old = new Rect();
		// The old direction is released before the new one is pressed; x is sent offset by 36 and
		// y by 37, so x=1 gives 37 and x=3 gives 39.
		if (old.left != x) {
			if (old.left != 0) 
		    	game.setJoyJNI(joyNum, old.left+36, 0);
			if (x != 0) 
		    	game.setJoyJNI(joyNum, x+36, 1);
			old.left = x;
		}
		if (old.top != y) {
			if (old.top != 0) 
		    	game.setJoyJNI(joyNum, old.top+37, 0);
			if (y != 0) 
		    	game.setJoyJNI(joyNum, y+37, 1);
			old.top = y;
		}
		if (old.bottom != b) {
			if (old.bottom != 0) 
		    	game.setJoyJNI(joyNum, 0x11, 0);
			if (b != 0) 
		    	game.setJoyJNI(joyNum, 0x11, 1);
			old.bottom = b;
		}
		
		// Stores the Rect so the next call for this id diffs against what was just sent.
		touchStatus.put(joyId, old);
	}
	
	Lock dataLock = new ReentrantLock();
	/**
	 * Each entry: left = key code, top = 1 press or 0 release, bottom = frames still to wait.
	 */
	Vector<Rect> keys = new Vector<Rect>();
	protected void doFrameCalc() {
		dataLock.lock();
		// Swapping in a fresh vector under the lock lets key handlers queue into keys while this
		// frame works on keysOld.
		Vector<Rect> keysOld = keys;
		keys = new Vector<Rect>();

		for (int i = 0; i < keysOld.size(); ++i) {
			Rect r = keysOld.get(i);
			// A delayed entry goes back in with one frame less to wait.
			if (r.bottom != 0) {
				keys.add(new Rect(r.left, r.top, 0, r.bottom - 1));
				continue;
			}
			if (r.top != 0) {
				game.setKeyJNI(r.left, 1);
				continue;				
			}
			// key released in the same frame it was pressed: delay the release by one frame
			if (-1 != keysOld.indexOf(new Rect(r.left, 1, 0, 0))) {
				// The queued release carries over one more frame above. A press and release in
				// one frame therefore send the release two frames after the press.
				keys.add(new Rect(r.left, 0, 0, 1));
				continue;				
			}
			game.setKeyJNI(r.left, 0);
		}
		dataLock.unlock();
		
    	// A "disconnected" network status stops the server and closes the activity on the UI
    	// thread, checked on each call.
    	if (0 == MainActivity.networkJNI("status", null, null).compareTo("disconnected")) {
    		MainActivity.networkJNI("stop_server", null, null);
        	game.runOnUiThread( new Runnable() {
				public void run() {
	            	game.finish();
				}
        	});
    	}
			
	}
	
	@Override
	public void init(MainActivity g) {
		super.init(g);
		
        InputManager inputManager = (InputManager) g.getSystemService(Context.INPUT_SERVICE);
        // A null handler delivers device callbacks on the calling thread's looper.
        inputManager.registerInputDeviceListener(this, null);
	}

	@Override
	public void pause() {
		super.pause();
	}
	@Override
	public void resume() {
		// Clearing ownership and last states keeps pointers from staying held; the next reports
		// diff against empty state, so no release is sent for the old one.
		touchMoveID = -1;
		touchFireID = -1;
		touchStatus.clear();
		super.resume();
	}
	
	
    

	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		if (keyCode != 0) {
			int k = VKeyCodes.getVCode(keyCode); 
			int j = VKeyCodes.getJoyCode(keyCode); 
			if (k != 0) {
				dataLock.lock();
				// Rect.equals compares all four fields, so only an identical undelayed release is
				// deduplicated.
				Rect o = new Rect(k, 0, 0, 0);
				if (keys.indexOf(o) == -1)
					keys.add(o);
				dataLock.unlock();
				return true;
			}
			if (j != 0) {
				// Only joy code 1, the fire button, acts on key up; other joy codes are consumed
				// with no action.
				int port;
    			onInputDeviceAdded(msg);
				port = mJoyPort.containsKey(msg.getDeviceId()) ? mJoyPort.get(msg.getDeviceId()) : 0xff;		
				if (port < 2 && 1 == j) {
					if (gamepad_player2)
						port ^= 0x01;
					else
						render_overlay = false;

					// Button fire uses ids from 0x0D5034B0, apart from the stick ids, so button
					// and stick fire are tracked separately.
					SetJoyResult(0x0D5034B0 + port, 0, 0, 0, 4 + port);	
					return true;
				}
				return true;		    	
			}
		}
		// Keys with neither mapping are left to the system.
		return false;
	}
   	
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
 		if (keyCode != 0) {
			int k = VKeyCodes.getVCode(keyCode); 
			int j = VKeyCodes.getJoyCode(keyCode); 
			if (k != 0) {
				dataLock.lock();
				Rect o = new Rect(k, 1, 0, 0);
				if (keys.indexOf(o) == -1)
					keys.add(o);
				dataLock.unlock();
				return true;
			}
			if (j != 0) {
				int port;
    			onInputDeviceAdded(msg);
				port = mJoyPort.containsKey(msg.getDeviceId()) ? mJoyPort.get(msg.getDeviceId()) : 0xff;		
				if (port < 2 && 1 == j) {
					if (gamepad_player2)
						port ^= 0x01;
					else
						render_overlay = false;

					SetJoyResult(0x0D5034B0 + port, 0, 0, 1, 4 + port);	
					return true;
				} else if (port < 2)
					mToolbar.clickUserButton(j-2);
				return true;		    	
			}
		}
		return false;
    }
	public ToolbarMain mToolbar = null;
 
}
