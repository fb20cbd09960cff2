/*
 * Answers one message from the user with a reply chosen by exact string match, then stamps
 * lastTalkTime after the reply returns, so DisposeWindowThread's 20 s timeout counts from the
 * reply.
 */
package net.ch2.pc8.imouto.person.thread;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.ch2.pc8.imouto.Mediator;

/**
 * onichanMessageを受け取り、それに対して応答するThread。
 * 引数つきでnewされる。
 *
 */
public class ImoutoWritingThread extends ImoutoTalkThreadBase{

	private String onichanMessage;

    public ImoutoWritingThread(Mediator mediator,String onichanMessage) {
        super(mediator);
        this.onichanMessage = onichanMessage;
        setName(getClass().getName());
    }

    @Override
    public void run(){
    	// The check is in run, not the constructor, so a null or empty message fails on this
    	// thread when it starts.
    	if(onichanMessage == null || onichanMessage.length() == 0){
    		throw new IllegalArgumentException();
    	}

    	inputMessage();

        ImoutoTalkThreadBase.lastTalkTime = System.currentTimeMillis();
    }

    /**
     * 文字列を渡されたとき、その言葉に対して返事をおくります。
     *
     */
    private void inputMessage(){
    	if(onichanMessage.equals("やあ")){
    		talk("0005","こんにちは、おにーちゃん。");
    	}else if(onichanMessage.equals("おい")){
    		talk("0007","なによー。");
    	}else if(onichanMessage.equals("ばいばい")){
    		talk("0005","ばいばーい！");
    		// Runs after the farewell talk; ExitThread waits 1500 ms, then exits.
    		mediator.getDisplay().syncExec(new ExitThread());
    	}else if(onichanMessage.equals("今何時？")){
    		// Uses a 12-hour clock without padding; for example, 3:05 PM gives 3時5分.
    		SimpleDateFormat sdf = new SimpleDateFormat("h時m分");

    		// The flags go true,false then false,true, the same pattern noWaitTalk uses for the
    		// first and last entries of a sequence.
    		talk("0006","えーと...",true,false);
    		talk("0000",sdf.format(new Date()) + "だよ～。",false,true);
    	}else{
    		talk("0000","きづいたよー。","onichan_question.mp3");
    	}
    }
}
