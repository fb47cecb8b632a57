// HuntMainViewTimer
class HuntMainViewTimer extends Thread {
	HuntMainView hview;
	long nspan;

	HuntMainViewTimer(HuntMainView h,long n) {
		hview=h;
		nspan=n;
	}

	@Override
	public void run() {
		try {
			// If setEffect interrupts the sleep, the catch returns without clearing the newer
			// effect.
			Thread.sleep(nspan);
			hview.clearEffect();
		} catch (InterruptedException e ) {
		}
	}
}
