/*
 * Exposes an RCTAgora native view to React Native. Each instance is an RCTAgoraView. The data prop
 * arrives as a JSON string and is parsed into an object that restarts the call, and muteLocal is
 * passed straight to the view.
 */
package com.teltenia.agora.managers;

import com.alibaba.fastjson.JSON;
import com.teltenia.agora.views.RCTAgoraView;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class RCTAgoraManager extends SimpleViewManager<RCTAgoraView>
{
	@Override
	public String getName() {
		return "RCTAgora";
	}

	@Override
	protected RCTAgoraView createViewInstance(ThemedReactContext reactContext) {
		return new RCTAgoraView(reactContext);
	}

	@ReactProp(name = "data")
	public void setData(RCTAgoraView view, String data)
	{
		view.initAgora(JSON.parseObject(data));
	}

	@ReactProp(name = "muteLocal")
	public void setMuteLocal(RCTAgoraView view, boolean muteLocal)
	{
		view.setMuteLocal(muteLocal);
	}
}
