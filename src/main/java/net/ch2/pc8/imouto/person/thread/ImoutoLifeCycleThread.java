/*
 * Polls once a second whether the imouto should be asleep, stores the result in her shared status
 * and announces each change, so every thread's talk methods see the new state.
 */
package net.ch2.pc8.imouto.person.thread;

import net.ch2.pc8.imouto.Mediator;
import net.ch2.pc8.imouto.person.Imouto;
import net.ch2.pc8.imouto.util.Debugger;

public class ImoutoLifeCycleThread extends ImoutoTalkThreadBase{

	private Imouto imouto;

	public ImoutoLifeCycleThread(Mediator mediator,Imouto imouto){
		super(mediator);
		this.imouto = imouto;
		this.setName("ライフサイクル(" + imouto.getName() + ")");
	}

	/* (非 Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run(){
		Debugger.debug("スレッド " + this.getName() + " が開始します...");
		try{
			while(true){
				long now = System.currentTimeMillis();
				// The stored status is read before it is overwritten, so the first pass talks only
				// if the stored value differs from the computed one.
				int statusBk = imouto.getStatus().status;
				int statusNow = 0;	//通常

				// The window is half-open: she is asleep from the sleep time up to, but not
				// including, tomorrow's wake time.
				if(imouto.getStatus().getSleepTodayCalendar().getTimeInMillis() <= now
						&& now < imouto.getStatus().getWakeupTomorrowCalendar().getTimeInMillis()){
					/* 寝る時刻から翌朝の起きる時刻までは眠っている */
					statusNow = 1;
				}

				imouto.getStatus().status = statusNow;

				talkIfStateChanged(statusBk,statusNow);

				Thread.sleep(1000);
			}
		}catch(InterruptedException e){
			Debugger.debug("スレッド " + this.getName() + " が終了します...");
			return;
		}
	}

	private void talkIfStateChanged(int statusBk,int statusNow){
		if(statusBk == statusNow){
			return;
		}

		switch(statusNow){
		case 0:
			/* 眠ってたのを起きたら挨拶する */
			talkCertainly("0000","ん...");
			// Waking also reloads her config from her directory.
			imouto.loadImoutoConfig(this.imouto.getImoutoDirectory());
			break;
		case 1:
			talkCertainly("2220","ふゎぁ...");
			break;
			}

	}

}
