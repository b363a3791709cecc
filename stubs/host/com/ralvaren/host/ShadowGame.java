// Stand-in for the native game (libcocos2dcpp): prints each nativeCallIn and keeps them in order as "id value".
package com.ralvaren.host;

import com.ralvaren.danhbai.Game;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Game.class)
public class ShadowGame extends ShadowActivity {
	public static final List<String> calls = new ArrayList<>();

	@Implementation
	public void nativeCallIn(int functionId, String value) {
		System.out.println("nativeCallIn " + functionId + " " + value);
		calls.add(functionId + " " + value);
	}
}
