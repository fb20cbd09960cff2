package net.ch2.pc8.imouto.person.thread;

import net.ch2.pc8.imouto.Mediator;

/**
 * TalkShellを一定時間後に消すThread。
 *
 */
public class DisposeWindowThread extends Thread{

    private Mediator mediator;
    protected DisposeThread disposeThread;

    public DisposeWindowThread(Mediator mediator){
        ImoutoTalkThreadBase.lastTalkTime = System.currentTimeMillis();
        this.mediator = mediator;
        this.disposeThread = new DisposeThread();
    }

    @Override
    public void run(){
        try{
            while(true){
                checkWindow();
                Thread.sleep(1000);	//一秒ごとのチェックがのぞましい
            }
        }catch(InterruptedException e){
            return;
        }
    }

    private void checkWindow(){
        long now = System.currentTimeMillis();
        // Fires once more than 20000 ms have passed since the last talk. With the one-second poll,
        // the shell closes 20 to 21 s after the last talk. The timestamp is then reset, unless a talk
        // during the dispose set a later one, so it does not fire again on every later tick.
        if(now - ImoutoTalkThreadBase.lastTalkTime > 20000){
            // syncExec blocks this thread until the runnable finishes on the display thread. The
            // no-arg DisposeThread leaves millisec at 0, so its wait loop ends at once.
            mediator.getDisplay().syncExec(this.disposeThread);
            ImoutoTalkThreadBase.lastTalkTime = Math.max(ImoutoTalkThreadBase.lastTalkTime, now);
        }
    }

    public class DisposeThread implements Runnable{

        int millisec;

        public DisposeThread(){

        }

        public DisposeThread(int millisec){
            this.millisec = millisec;
        }

        /* (非 Javadoc)
         * @see java.lang.Runnable#run()
         */
        public void run(){
            long start = System.currentTimeMillis();

            while(System.currentTimeMillis() - start <= millisec) ;	//待つ

            mediator.disposeTalkShell();
        }
    }
}
