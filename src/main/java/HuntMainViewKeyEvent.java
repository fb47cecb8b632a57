/*
 * Turns key presses on the main view into game actions, with several aliases per action (arrows,
 * letters, numpad). Fire, movement, pick-up and item use 1..4 go through Hunt.getSendTask(), while
 * turning calls Hunt.turnLeft or Hunt.turnRight directly. Slash moves keyboard focus to the
 * message view for typing.
 */
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class HuntMainViewKeyEvent extends KeyAdapter {
	@Override
	public void keyPressed(KeyEvent e) {
		switch ( e.getKeyCode() ) {
		case KeyEvent.VK_CONTROL:
		case KeyEvent.VK_F:
			Hunt.getSendTask().doFire(1);
			break;
		case KeyEvent.VK_SPACE:
		case KeyEvent.VK_Z:
			Hunt.getSendTask().doFire(2);
			break;
		case KeyEvent.VK_LEFT:
		case KeyEvent.VK_H:
		case KeyEvent.VK_Q:
		case KeyEvent.VK_NUMPAD4:
			// turn left
			Hunt.turnLeft();
			break;
		case KeyEvent.VK_UP:
		case KeyEvent.VK_K:
		case KeyEvent.VK_W:
		case KeyEvent.VK_NUMPAD8:
			// up
			Hunt.getSendTask().doMove(Hunt.MOVE_FORWARD);
			break;
		case KeyEvent.VK_RIGHT:
		case KeyEvent.VK_E:
		case KeyEvent.VK_L:
		case KeyEvent.VK_NUMPAD6:
			// turn right
			Hunt.turnRight();
			break;
		case KeyEvent.VK_DOWN:
		case KeyEvent.VK_J:
		case KeyEvent.VK_S:
		case KeyEvent.VK_NUMPAD2:
			// down
			Hunt.getSendTask().doMove(Hunt.MOVE_BACKWARD);
			break;
		case KeyEvent.VK_COMMA:
		case KeyEvent.VK_P:
		case KeyEvent.VK_DELETE:
			// pick up
			Hunt.getSendTask().doPickUp();
			break;
		case KeyEvent.VK_SLASH:
			{
			// The cast requires the message view to be a HuntMessageView; otherwise a
			// ClassCastException is thrown.
			HuntMessageView hview=(HuntMessageView)Hunt.getMessageView();
			hview.setFocus();
			}
			break;
		case KeyEvent.VK_1:
			Hunt.getSendTask().doUseItem(1);
			break;
		case KeyEvent.VK_2:
			Hunt.getSendTask().doUseItem(2);
			break;
		case KeyEvent.VK_3:
			Hunt.getSendTask().doUseItem(3);
			break;
		case KeyEvent.VK_4:
			Hunt.getSendTask().doUseItem(4);
			break;
		// Sideways steps without turning.
		case KeyEvent.VK_A:
		case KeyEvent.VK_N:
		case KeyEvent.VK_NUMPAD1:
			Hunt.getSendTask().doMove(Hunt.MOVE_LEFT);
			break;
		case KeyEvent.VK_D:
		case KeyEvent.VK_M:
		case KeyEvent.VK_NUMPAD3:
			Hunt.getSendTask().doMove(Hunt.MOVE_RIGHT);
			break;
		default:
			break;
		}
	}
};
