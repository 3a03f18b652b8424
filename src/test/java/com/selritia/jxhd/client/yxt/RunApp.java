package com.selritia.jxhd.client.yxt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the stub server and the app from its launcher, prints what
 * the screen shows. With -Duser=... -Dpassword=... it also logs in from the login screen, and with
 * -Dmenu=... (a menu item's name) it then opens that item from the main panel.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
	@Test
	public void run() {
		AppRunner runner = new AppRunner();
		try {
			System.out.println("Stub server: " + runner.server.baseUrl());
			runner.start();
			System.out.println(runner.screen());
			if (System.getProperty("user") != null) {
				runner.login(System.getProperty("user"), System.getProperty("password", "123456a"));
				System.out.println(runner.screen());
				if (System.getProperty("menu") != null) {
					runner.tapMenu(System.getProperty("menu"));
					System.out.println(runner.screen());
				}
			}
		} finally {
			runner.stop();
		}
	}
}
