/*
 * Base for threads that make the current imouto speak. Each helper builds a Runnable and hands it
 * to the display's syncExec, so the calling thread is held while it runs. talk honours sleep and
 * pauses before speaking. talkCertainly ignores sleep. noWaitTalk honours sleep, opens the talk
 * shell first and speaks with no pause. The static lastTalkTime is shared by every subclass and is
 * read by DisposeWindowThread to close the shell 20 s after the last talk.
 */
package net.ch2.pc8.imouto.person.thread;

import net.ch2.pc8.imouto.Mediator;
import net.ch2.pc8.imouto.person.soliloquy.AbstractSoliloquy;
import net.ch2.pc8.imouto.person.soliloquy.Silence;
import net.ch2.pc8.imouto.person.soliloquy.Soliloquy;

public abstract class ImoutoTalkThreadBase extends Thread{
	protected Mediator mediator;
	protected OpenThread openThread;

	/**
	 * Written by ImoutoWritingThread after each reply and by DisposeWindowThread. Because it is
	 * static, one value serves all instances.
	 */
	public static long lastTalkTime;

	protected String startMessage;
	protected String endMessage;

	/**
	 * デフォルトで、クラス名になる。
	 */
	protected String id;

	/**
	 * Only the protected constructor is reachable from subclasses, so every instance has id,
	 * mediator and openThread set.
	 */
	private ImoutoTalkThreadBase(){
	}

	protected ImoutoTalkThreadBase(Mediator mediator){
		// Using the runtime class name means two instances of the same subclass are equal under
		// equals and hashCode.
		this.id = this.getClass().getName();
		this.mediator = mediator;
		this.openThread = new OpenThread();
	}

	public String getStartMessage(){
		return this.startMessage;
	}

	public String getEndMessage(){
		return this.endMessage;
	}

	public String getID() {
		return this.id;
	}

	protected void talk(String faceID,String imoutoMessage){
		this.talk(faceID,imoutoMessage,null,true,true);
	}

	protected void talk(String faceID,String imoutoMessage,String voiceFileName){
		this.talk(faceID,imoutoMessage,voiceFileName,true,true);
	}

	protected void talk(String faceID,String imoutoMessage,boolean isStart,boolean doLineFeed){
		this.talk(faceID,imoutoMessage,null,isStart,doLineFeed);
	}

	/**
	 * イモートに喋らせます。
	 * 眠っている場合は、一定確率で寝言を言うだけです。
	 *
	 */
	protected void talk(String faceID,
						String imoutoMessage,
						String voiceFileName,
						boolean isStart,
						boolean doLineFeed){
	    // With no current imouto, the request is dropped silently.
	    if( this.mediator.getNowImouto() == null ){
	        return;
	    }

		// Status 1 is the sleeping state set by ImoutoLifeCycleThread; any other value speaks
		// normally.
		switch(this.mediator.getNowImouto().getStatus().status){
		case 1:
			/* 眠いときは喋らず超低確率で寝言を言う */
			if(Math.random() < 0.1){
				this.mediator.getDisplay().syncExec(
						new NoWaitTalkThread(
								"2220",
								"zzz...",
								null,
								true,
								true));
			}
			break;
		default:
			this.mediator.getDisplay().syncExec(new TalkThread(faceID,imoutoMessage,voiceFileName,isStart,doLineFeed));
		}
	}

	protected void talkCertainly(String faceID,String imoutoMessage){
		this.talkCertainly(faceID,imoutoMessage,null,true,true);
	}

	protected void talkCertainly(String faceID,String imoutoMessage,String voiceFileName){
		this.talkCertainly(faceID,imoutoMessage,voiceFileName,true,true);
	}

	protected void talkCertainly(String faceID,String imoutoMessage,boolean isStart,boolean doLineFeed){
		this.talkCertainly(faceID,imoutoMessage,null,isStart,doLineFeed);
	}

	/**
	 * 状態に関わらずに、イモートに喋らせます。
	 *
	 */
	protected void talkCertainly(String faceID,
						String imoutoMessage,
						String voiceFileName,
						boolean isStart,
						boolean doLineFeed){
	    if( this.mediator.getNowImouto() == null ){
	        return;
	    }
	    // Unlike noWaitTalk, there is no sleep check and no open-shell step.
	    this.mediator.getDisplay().syncExec(
				new NoWaitTalkThread(
				faceID,imoutoMessage,voiceFileName,isStart,doLineFeed));
	}

	protected void noWaitTalk(String faceID,String imoutoMessage){
		this.noWaitTalk(faceID,imoutoMessage,null,true,true);
	}

	protected void noWaitTalk(String faceID,String imoutoMessage,String voiceFileName){
		this.noWaitTalk(faceID,imoutoMessage,voiceFileName,true,true);
	}

	protected void noWaitTalk(String faceID,String imoutoMessage,boolean isStart,boolean doLineFeed){
		this.noWaitTalk(faceID,imoutoMessage,null,isStart,doLineFeed);
	}

	/**
	 * Only the first entry is marked as a start and only the last gets a line feed; for example,
	 * three entries get (true,false), (false,false), (false,true). A single entry gets both flags,
	 * and an empty array says nothing.
	 */
	protected void noWaitTalk(AbstractSoliloquy[] soliloquies){
		if(soliloquies.length == 1){
			this.noWaitTalk(soliloquies[0],true,true);
			return;
		}

		for(int i=0;i<soliloquies.length;i++){
			if(i == 0){
				this.noWaitTalk(soliloquies[i],true,false);
			}else if(i == soliloquies.length - 1){
				this.noWaitTalk(soliloquies[i],false,true);
			}else{
				this.noWaitTalk(soliloquies[i],false,false);
			}
		}
	}

	/**
	 * A Silence becomes a timed pause, a Soliloquy speaks its face and message without voice, and
	 * any other subclass is ignored.
	 */
	protected void noWaitTalk(AbstractSoliloquy soliloquy,boolean isStart,boolean doLineFeed){
		if(soliloquy instanceof Silence){
			Silence silence = (Silence)soliloquy;
			this.silence(silence.getTime(),isStart,doLineFeed);
		}else if(soliloquy instanceof Soliloquy){
			Soliloquy sol = (Soliloquy)soliloquy;
			this.noWaitTalk(sol.getFaceID(),sol.getMessage(),isStart,doLineFeed);
		}
	}

	/**
	 * The shell is opened before the pause, and the pause runs inside syncExec, so the caller is
	 * held for time milliseconds.
	 */
	protected void silence(long time,boolean isStart,boolean doLineFeed){
		SilenceThread silenceThread = new SilenceThread(time,isStart,doLineFeed);
		this.mediator.getDisplay().syncExec(this.openThread);
		this.mediator.getDisplay().syncExec(silenceThread);
		silenceThread = null;
	}

	/**
	 * 待たずにイモートに喋らせます。
	 * 眠っている場合は、一定確率で寝言を言うだけです。
	 *
	 */
	protected void noWaitTalk(String faceID,
			  String imoutoMessage,
			  String voiceFileName,
			  boolean isStart,
			  boolean doLineFeed){

		switch(this.mediator.getNowImouto().getStatus().status){
		case 1:
			/* 眠いときは喋らず超低確率で寝言を言う */
			if(Math.random() < 0.1){
				this.mediator.getDisplay().syncExec(
						new NoWaitTalkThread(
								"2220",
								"zzz...",
								null,
								true,
								true));
			}
			break;
		default:
			NoWaitTalkThread noWaitTalkThread = new NoWaitTalkThread(faceID,imoutoMessage,voiceFileName,isStart,doLineFeed);
			// The shell is opened in its own syncExec call before the message runnable runs.
			this.mediator.getDisplay().syncExec(this.openThread);
			this.mediator.getDisplay().syncExec(noWaitTalkThread);
			noWaitTalkThread = null;

		}
	}

	class SilenceThread implements Runnable{

		long time;
		boolean isStart;
		boolean doLineFeed;

		public SilenceThread(long time,boolean isStart,boolean doLineFeed){
			this.time = time;
			this.isStart = isStart;
			this.doLineFeed = doLineFeed;
		}

		/**
		 * Busy-waits rather than sleeping, counting time milliseconds from the start; a zero or
		 * negative time returns at once.
		 */
		public void run(){
			long now = System.currentTimeMillis();
			while(System.currentTimeMillis() < now + this.time);
		}
	}

	class TalkThread implements Runnable{

		String faceID;
		String imoutoMessage;
		String voiceFileName;
		boolean isStart;
		boolean doLineFeed;

		public TalkThread(String faceID,
						   String imoutoMessage,
						   String voiceFileName,
						   boolean isStart,
						   boolean doLineFeed){
			this.faceID = faceID;
			this.imoutoMessage = imoutoMessage;
			this.voiceFileName = voiceFileName;
			this.isStart = isStart;
			this.doLineFeed = doLineFeed;
		}

		public void run(){
			//喋る前に、メッセージの長さに応じて一瞬固まる
			try {
				// Pauses 100 ms per character before speaking; for example, a 12-character message
				// waits 1200 ms. An interrupt cuts the pause short and the talk still happens.
				Thread.sleep(this.imoutoMessage.length() * 100);
			} catch (InterruptedException e) {
			}
			mediator.getNowImouto().talk(this.faceID,
									this.imoutoMessage,
									this.voiceFileName,
									this.isStart,
									this.doLineFeed);
		}
	}

	class ExitThread implements Runnable{

		public ExitThread(){

		}

		/**
		 * Sleep interruptions are swallowed, so the exit still happens, only sooner.
		 */
		public void run(){
			try{
				Thread.sleep(1500);
			}catch(InterruptedException e){
			}

			mediator.exit();
		}
	}

	/**
	 * Speaks at once with no length-based pause, and opens no shell by itself.
	 */
	class NoWaitTalkThread implements Runnable{

		String faceID;
		String imoutoMessage;
		String voiceFileName;
		boolean isStart;
		boolean doLineFeed;

		NoWaitTalkThread(String faceID,
						   String imoutoMessage,
						   String voiceFileName,
						   boolean isStart,
						   boolean doLineFeed){
			this.faceID = faceID;
			this.imoutoMessage = imoutoMessage;
			this.voiceFileName = voiceFileName;
			this.isStart = isStart;
			this.doLineFeed = doLineFeed;
		}

		public void run(){
			mediator.getNowImouto().talk(this.faceID,
									this.imoutoMessage,
									this.voiceFileName,
									this.isStart,
									this.doLineFeed);
		}
	}

	class OpenThread implements Runnable{
		public void run(){
			mediator.openTalkShell();
		}
	}

	@Override
	public boolean equals(Object other){
		if(this == other){
			return true;
		}

		if(!(other instanceof ImoutoTalkThreadBase)){
			return false;
		}

		ImoutoTalkThreadBase ittb = (ImoutoTalkThreadBase)other;
		if(ittb.getID().equals(this.getID())){
			return true;
		}

		return false;
	}

	@Override
	public int hashCode(){
		return this.getID().hashCode();
	}
}
