/*
 * Frame titled "status" holding one status panel in its center, which getStatus exposes.
 */
import java.awt.Component;
import java.awt.Frame;

public class HuntStatusView extends Frame {
    HuntStatusPanel stat;

    HuntStatusView() {
	super("status");
	stat = new HuntStatusPanel();
	add(stat, "Center");
    }

    public Component getStatus() {
	return stat;
    }
}
