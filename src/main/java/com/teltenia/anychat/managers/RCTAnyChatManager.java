/*
 * Exposes the chat view to React Native as RCTAnyChat: each instance is built with the themed
 * context, the data prop restarts the call from a JSON string, and muteLocal is passed straight to
 * the view.
 */
package com.teltenia.anychat.managers;

import com.alibaba.fastjson.JSON;
import com.teltenia.anychat.views.RCTAnyChatView;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class RCTAnyChatManager extends SimpleViewManager<RCTAnyChatView> {

    @Override
    public String getName() {
        return "RCTAnyChat";
    }

    @Override
    protected RCTAnyChatView createViewInstance(ThemedReactContext reactContext) {
        return new RCTAnyChatView(reactContext);
    }

    @ReactProp(name = "data")
    public void setData(RCTAnyChatView anyChatView, String dataJSON) {
        // The prop arrives as a JSON string, so it is parsed into an object before the view tears
        // down and rebuilds its session.
        anyChatView.initAnyChat(JSON.parseObject(dataJSON));
    }

    @ReactProp(name = "muteLocal")
    public void setMuteLocal(RCTAnyChatView anyChatView, boolean muteLocal) {
        anyChatView.setMuteLocal(muteLocal);
    }
}
