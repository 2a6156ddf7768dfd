/*
 * Sets up a WVA device over Wi-Fi as a chain of RxJava steps that start runs in order. The chain
 * parses a MAC from the QR code, adds or reuses a Wi-Fi network named by the QR code, connects and
 * waits for it, and checks that the host is a WVA. It then sends configuration sections for the
 * web server, web events, CAN bus, DHCP, interface and wireless. Each step is a cold Observable
 * that reads the shared fields only when subscribed. Its status strings go to the callback on the
 * main thread, and any error ends the chain. stepCount counts the steps entered, for progress
 * against getTotalSteps.
 */
package com.solnonia.vtlib.vbus.utils.wva;

import android.net.wifi.WifiConfiguration;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import com.digi.wva.async.WvaCallback;
import com.solnonia.vtlib.util.NetworkUtils;
import com.solnonia.vtlib.vbus.utils.pairing.PairingMode;

import org.json.JSONException;

public class WvaSetupTask {

	private static final String TAG = "a";

	private NetworkUtils helper;
	private VbusConfigCallback callback;
	private PairingMode wpsMode;
	private String wpsPin;
	private String deviceSerial;
	private String qrCode;
	private String wpaPassword;
	private int canBusRate;
	private String macAddress;
	private Observable<String> connectWifiStep;
	private String ssid;

	/**
	 * Incremented as each step is subscribed and reset to 0 on failure; read by getStepCount.
	 */
	private int stepCount;

	/**
	 * Written by setupWifiStep and read by connectWifiStep.
	 */
	private int networkId;

	private Observable<String> parseMacStep = Observable.create((ObservableOnSubscribe<String>) emitter -> {
		stepCount++;
		emitter.onNext("parseMacAddressStep");

		if (qrCode != null && qrCode.contains("wva-")) {
			// Keeps everything after the first four characters, e.g. "wva-ABC" gives "ABC".
			macAddress = qrCode.substring(4);
			emitter.onNext("MAC address parsing complete");
		} else {
			emitter.onError(new VbusConfigException("The QR code is missing the MAC address", false));
		}

		// After an error this call is ignored, since the emitter accepts no events past a terminal
		// one.
		emitter.onComplete();
	});

	private Observable<String> setupWifiStep = Observable.create((ObservableOnSubscribe<String>) emitter -> {
		stepCount++;
		emitter.onNext("setupWifiConnectionStep");

		// Android stores text SSIDs in double quotes, so lookup and new entry use the same quoted
		// form and an existing entry is reused.
		String asQuotedString = "\"" + qrCode + "\"";
		WifiConfiguration wifiConfig = helper.findConfiguredNetwork(asQuotedString);
		if (wifiConfig != null) {
			networkId = wifiConfig.networkId;
			emitter.onNext("using existing network id");
		} else {
			WifiConfiguration wifiConfiguration = new WifiConfiguration();

			wifiConfiguration.SSID = asQuotedString;
			wifiConfiguration.preSharedKey = "\"" + wpaPassword + "\"";

			// Added disabled; actually connecting is left to connectWifiStep.
			wifiConfiguration.status = WifiConfiguration.Status.DISABLED;
			wifiConfiguration.priority = 40;

			// Allowing both WPA and WPA2 with TKIP and CCMP lets the entry match either security
			// setting the device uses.
			wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);   // WPA
			wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);   // WPA2
			wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

			// addNetwork returning -1 is treated as failure below.
			networkId = helper.addNetwork(wifiConfiguration);

			if (networkId == -1) {
				emitter.onError(new VbusConfigException("Unable to add network for device.", true));
			} else {
				emitter.onNext("setupWifiConnection done");
			}
		}

		emitter.onComplete();
	});

	private Observable<String> initWvaStep;

	{
		// Instance initializers run before the constructor body, but this lambda reads helper,
		// networkId and qrCode only on subscribe, so constructor values are seen.
		connectWifiStep = Observable.create((ObservableOnSubscribe<String>) emitter -> {
			stepCount++;
			emitter.onNext("Waiting for WiFi to become available");

			if (helper.reconnectToNetwork(networkId)) {
				// Wait for the new network to be connected
				new Thread(() -> {
					try {
						// Up to 20 checks one second apart: each failed check sleeps, then
						// decrements, and the 20th decrement reaches 0 and fails, so the wait is
						// about 20 seconds.
						int i = 20;

						while (!helper.isConnectedToSsid(qrCode)) {
							Thread.sleep(1000);

							if (--i <= 0) {
								emitter.onError(new VbusConfigException("Could not connect to WiFi network with SSID " + qrCode, true));
								return;
							}
						}

						emitter.onNext("connectToNetworkStep done");
						emitter.onComplete();
					} catch (InterruptedException e) {
						emitter.onError(new VbusConfigException("Could not connect to WiFi network with SSID " + qrCode, true));
					}
				}).start();
			} else {
				emitter.onError(new VbusConfigException("Could not connect to WiFi network with SSID " + qrCode, true));
			}
		});
	}

	private com.digi.wva.WVA wvaClient;
	private Observable<String> configWebServerStep;
	private Observable<String> configWebEventsStep;
	private Observable<String> configCanBusStep;
	private Observable<String> configDhcpStep;
	private Observable<String> configInterfaceStep;
	private Observable<String> configWirelessStep;
	private Observable<String> rebootStep;
	private io.reactivex.disposables.Disposable subscription;

	{
		initWvaStep = Observable.create((ObservableOnSubscribe<String>) emitter -> {
			stepCount++;
			emitter.onNext("Checking device type.");

			// Every later step talks to the device through this client, so this step must run
			// before them.
			wvaClient = new com.digi.wva.WVA("192.168.100.1");
			wvaClient.useBasicAuth("admin", "admin").useSecureHttp(true);

			// See if we're really connected to the WVA.
			wvaClient.isWVA(new WvaCallback<Boolean>() {
				@Override public void onResponse(Throwable throwable, Boolean success) {
					if (throwable != null) {
						emitter.onError(new VbusConfigException("An error occurred while checking the device type.", true));
					} else if (success) {
						emitter.onNext("initWvaStep done");
						emitter.onComplete();
					} else {
						emitter.onError(new VbusConfigException("Unable connect to WVA device.", true));
					}
				}
			});
		});

		// Configure webserver
		configWebServerStep = Observable.create((ObservableOnSubscribe<String>) emitter -> {
			stepCount++;
			emitter.onNext("Configuring web server.");

			// Each configure step builds one JSON section and completes only when the device
			// acknowledges it through the callback.
			org.json.JSONObject settings = new org.json.JSONObject();
			try {
				settings.put("enable", "on").put("port", 80);
			} catch (JSONException e) {
				Log.e(TAG, "Error creating JSONObject");
				emitter.onError(e);
			}

			wvaClient.configure("http", settings, new WvaCallback<Void>() {
				@Override public void onResponse(Throwable throwable, Void aVoid) {
					if (throwable != null) {
						emitter.onError(new VbusConfigException("An error occurred while configuring the web service.", true));
					} else {
						emitter.onNext("configWebServerStep done");
						emitter.onComplete();
					}
				}

			});
		});

		// Configure web events
		configWebEventsStep = Observable.create((ObservableOnSubscribe<String>) emitter -> {
			stepCount++;
			emitter.onNext("Configuring web events.");
			org.json.JSONObject settings = new org.json.JSONObject();
			try {
				settings.put("enable", "on").put("port", 5000);
			} catch (JSONException e) {
				Log.e(TAG, "Error creating JSONObject");
				emitter.onError(e);
			}

			wvaClient.configure("ws_events", settings, new WvaCallback<Void>() {
				@Override public void onResponse(Throwable throwable, Void aVoid) {
					if (throwable != null) {
						emitter.onError(new VbusConfigException("An error occurred while configuring the web service.", true));
					} else {
						emitter.onNext("configureWebEventsStep done");
						emitter.onComplete();
					}
				}

			});
		});

		// Set the CAN bus rate
		configCanBusStep = Observable.create((ObservableOnSubscribe<String>) emitter -> {
			stepCount++;
			emitter.onNext("Configuring can bus.");
			org.json.JSONObject settings = new org.json.JSONObject();
			try {
				// canBusRate comes from the constructor unchanged.
				settings.put("enable", "on").put("rate", canBusRate);
			} catch (JSONException e) {
				Log.e(TAG, "Error creating JSONObject");
				emitter.onError(e);
			}

			wvaClient.configure("canbus/1", settings, new WvaCallback<Void>() {
				@Override public void onResponse(Throwable throwable, Void aVoid) {
					if (throwable != null) {
						emitter.onError(new VbusConfigException("An error occurred while configuring the web service.", true));
					} else {
						emitter.onNext("configureCanBusStep done");
						emitter.onComplete();
					}
				}

			});
		});

		// Set the DHCP server to be active
		configDhcpStep = Observable.create((ObservableOnSubscribe<String>) emitter -> {
			stepCount++;
			emitter.onNext("Configuring DHCP.");
			org.json.JSONObject settings = new org.json.JSONObject();
			try {
				// The lease pool is on the same subnet as the static address set by
				// configInterfaceStep.
				settings.put("enable", "on").put("first_ip", "192.168.43.100").put("last_ip", "192.168.43.150");
			} catch (JSONException e) {
				Log.e(TAG, "Error creating JSONObject");
				emitter.onError(e);
			}

			wvaClient.configure("dhcpserver/wlan0", settings, new WvaCallback<Void>() {
				@Override public void onResponse(Throwable throwable, Void aVoid) {
					if (throwable != null) {
						emitter.onError(new VbusConfigException("An error occurred while configuring the web service.", true));
					} else {
						emitter.onNext("configureDhcpStep done");
						emitter.onComplete();
					}
				}

			});
		});

		// Set the network and wireless IP settings
		configInterfaceStep = Observable.create((ObservableOnSubscribe<String>) emitter -> {
			stepCount++;
			emitter.onNext("Configuring interface.");
			org.json.JSONObject settings = new org.json.JSONObject();
			try {
				settings.put("enable", "on").put("static", "on").put("dhcp", "off")
						.put("ip", "192.168.43.1").put("subnet", "255.255.255.0").put("gateway", "0.0.0.0");
			} catch (JSONException e) {
				Log.e(TAG, "Error creating JSONObject");
				emitter.onError(e);
			}

			wvaClient.configure("interface/wlan0", settings, new WvaCallback<Void>() {
				@Override public void onResponse(Throwable throwable, Void aVoid) {
					if (throwable != null) {
						emitter.onError(new VbusConfigException("An error occurred while configuring the web service.", true));
					} else {
						emitter.onNext("configureInterfaceStep done");
						emitter.onComplete();
					}
				}

			});
		});

		// Set the wireless configuration.
		configWirelessStep = Observable.create((ObservableOnSubscribe<String>) emitter -> {
			stepCount++;
			emitter.onNext("Configuring wireless.");

			org.json.JSONObject settings = new org.json.JSONObject();
			try {
				settings.put("mode", "direct").put("ssid", ssid);

				// Push-button mode sends "pbc". Every other mode, null included, sends "pin" with
				// wpsPin.
				if (wpsMode == PairingMode.PUSH_BUTTON_MODE) {
					settings.put("wps_method", "pbc");
				} else {
					settings.put("wps_method", "pin")
							.put("wps_pin", wpsPin);
				}
			} catch (JSONException e) {
				Log.e(TAG, "Error creating JSONObject");
				emitter.onError(e);
			}

			wvaClient.configure("wireless/wlan0", settings, new WvaCallback<Void>() {
				@Override public void onResponse(Throwable throwable, Void aVoid) {
					if (throwable != null) {
						emitter.onError(new VbusConfigException("An error occurred while configuring the web service.", true));
					} else {
						emitter.onNext("configureWirelessStep done");
						emitter.onComplete();
					}
				}

			});
		});

		rebootStep = Observable.create((ObservableOnSubscribe<String>) emitter -> {
			stepCount++;
			emitter.onNext("Rebooting device.");

			// Sends an empty settings object to the reboot section.
			wvaClient.configure("hw/reboot", new org.json.JSONObject(), new WvaCallback<Void>() {
				@Override public void onResponse(Throwable throwable, Void aVoid) {
					if (throwable != null) {
						emitter.onError(new VbusConfigException("An error occurred while configuring the web service.", true));
					} else {
						emitter.onNext("rebootStep done");
						emitter.onComplete();
					}
				}

			});
		});
	}

	/**
	 * Only stores values; nothing runs until start.
	 */
	public WvaSetupTask(NetworkUtils networkUtils, VbusConfigCallback callback, String ssid,
						PairingMode wpsType, String wpsPin, String deviceSerial,
						String qrCode, String wpaPassword, int canBusRate) {
		helper = networkUtils;
		this.callback = callback;
		this.ssid = ssid;
		this.wpsMode = wpsType;
		this.wpsPin = wpsPin;
		this.deviceSerial = deviceSerial;
		this.qrCode = qrCode;
		this.wpaPassword = wpaPassword;
		this.canBusRate = canBusRate;
	}

	public int getStepCount() {
		return stepCount;
	}

	public void start() {
		// Disposing the previous chain keeps two setups from running at once.
		if (subscription != null) {
			subscription.dispose();
		}

		// concat subscribes each step only after the previous one completes, so fields like
		// networkId are set before they are read. The first error skips all remaining steps.
		subscription = Observable.concat(parseMacStep,
				setupWifiStep)
				.concatWith(connectWifiStep)
				.concatWith(initWvaStep)
				.concatWith(configWebServerStep)
				.concatWith(configWebEventsStep)
				.concatWith(configCanBusStep)
				.concatWith(configDhcpStep)
				.concatWith(configInterfaceStep)
				.concatWith(configWirelessStep)
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribeWith(new io.reactivex.observers.DisposableObserver<String>() {
					@Override public void onNext(String value) {
						callback.onStatusChanged(value);
					}

					@Override public void onComplete() {
						Log.v(TAG, "onCompleted");
						callback.onConfigured();
					}

					@Override public void onError(Throwable e) {
						callback.onConfigureFailed(e);
						// Makes getStepCount read 0 after a failure.
						stepCount = 0;
					}
				});
	}

	/**
	 * Clearing the field makes a second stop(), or a later start(), skip the old subscription.
	 */
	public void stop() {
		if (subscription != null) {
			subscription.dispose();
			subscription = null;
		}
	}

	public int getTotalSteps() {
		// Equals the number of steps concatenated in start.
		return 10;
	}

}
