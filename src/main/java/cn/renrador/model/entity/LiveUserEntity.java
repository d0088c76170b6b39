/*
 * Extends UserEntity with a live-session user's write and speak permissions, read from the JSON
 * keys IsWrite and IsSpeak as 0/1 ints, plus in-progress and pending-request booleans and a delay
 * value. The permission ints and the booleans are separate state that the code never keeps in
 * step. isWriting and isSpeaking have only getters here, so they can be set only from code in this
 * package or by deserialization.
 */
package cn.renrador.model.entity;

import com.google.gson.annotations.SerializedName;

public class LiveUserEntity extends UserEntity{
    @SerializedName("IsWrite")
    private int isWrite;//是否已开启写字权限 0：否  1：是
    @SerializedName("IsSpeak")
    private  int isSpeak;//是否已开启发言权限 0：否  1：是

    boolean isWriting; //是否正在发送笔迹
    boolean isSpeaking ; //是否正在发进行语音对讲
    boolean isRequestWrite; // 正在进行写权限申请
    boolean isRequestSpeak;// 正在进行发言权限申请

    int  delay; // 延时时间

    public int getIsWrite() {
        return isWrite;
    }

    public void setIsWrite(int isWrite) {
        this.isWrite = isWrite;
    }

    public int getIsSpeak() {
        return isSpeak;
    }

    public void setIsSpeak(int isSpeak) {
        this.isSpeak = isSpeak;
    }

    public boolean getIsWriting() {
        return isWriting;
    }


    public boolean getIsSpeaking() {
        return isSpeaking;
    }


    public boolean getIsRequestWrite() {
        return isRequestWrite;
    }

    public void setIsRequestWrite(boolean isRequestWrite) {
        this.isRequestWrite = isRequestWrite;
    }

    public boolean getIsRequestSpeak() {
        return isRequestSpeak;
    }

    public void setIsRequestSpeak(boolean isRequestSpeak) {
        this.isRequestSpeak = isRequestSpeak;
    }

    public void  setDelay(int delay){
        this.delay = delay;
    }
    public int getDelay(){
        return this.delay;
    }
}
