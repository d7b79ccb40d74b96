/*
 * Drives a Lelink receiver, either pushing audio, video or a picture URL or starting screen
 * mirroring. start() resets state, sends side info about the media and opens two links to the
 * receiver's lelink port: a request client that carries commands, and a push session that sends an
 * upgrade event and then listens. When the upgrade reply and the connect callback have both
 * arrived, the main-thread handler runs handleStartRequest, which sends the play order or starts
 * mirroring. Push-session replies are parsed as plists in stateListener and drive the
 * playing/paused flags, the listener callbacks and a one-second position poll. Commands are built
 * by buildRequest, which advances one shared sequence number.
 */
package com.hpplay.sdk.source.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.api.ILelinkMirrorManager;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.bean.DanmukuBean;
import com.hpplay.sdk.source.bean.PlayerInfoBean;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.info.BrowseOptionNames;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.mirror.MirrorManagerFactory;
import com.hpplay.sdk.source.protocol.Connection;
import com.hpplay.sdk.source.protocol.ParamBuilder;
import com.hpplay.sdk.source.protocol.ProtocolClient;
import com.hpplay.sdk.source.protocol.ProtocolManager;
import com.hpplay.sdk.source.protocol.RequestBuilder;
import com.hpplay.sdk.source.protocol.ResultListener;

public class LelinkPlayerControl extends BasePlayer {

	private static final String TAG = "NewLelinkPlayerControl";
	/**
	 * Message codes for the handler created in initMessageHandler; every delayed post removes any
	 * pending message with the same code first, so at most one of each is queued.
	 */
	private static final int MSG_QUERY_DURATION = 120, MSG_SEEK = 130, MSG_CONNECTED = 154,
			MSG_PAUSE_CALLBACK = 140, MSG_START_CALLBACK = 150,
			MSG_START_TIMEOUT = 151, MSG_RESERVED = 152, MSG_UPGRADE_CHECK = 153;
	/**
	 * Delay between position polls; while playing, each poll reply schedules the next query this
	 * long after it.
	 */
	private static final int DURATION_INTERVAL_MS = 1000;
	/**
	 * Values of the "state" key in receiver event plists, matched in stateListener.handleResponse.
	 */
	private static final String STATE_PLAYING = "playing", STATE_STOPPED = "stopped",
			STATE_LOADING = "loading", STATE_PAUSED = "paused",STATE_ERROR="error";
	private static final String REASON_ENDED = "ended";
	private static final String RESPONSE_SWITCHING_PROTOCOLS = "Switching Protocols";
	/**
	 * Keys and "stoptype" values read from reply plists. STOP_PHOTO_HIDE is instead searched for
	 * in the raw reply text, before any parsing.
	 */
	private static final String KEY_STOP_TYPE = "stoptype",
			KEY_STATE = "state", KEY_REASON = "reason",
			STOP_PHOTO_HIDE = "photohide", STOP_MEDIA_COMPLETION = "media_completion",
			STOP_PHONE_VIDEO_HIDE = "phonevideohide",KEY_DURATION = "duration", KEY_POSITION = "position",KEY_READY_TO_PLAY = "readyToPlay";
	/**
	 * Preference key that caches a granted overlay permission, so later mirror starts skip
	 * Settings.canDrawOverlays.
	 */
	public static final String KEY_HAS_WINDOW_PERMISS = "key_has_window_permiss";
	private static final String APP_UUID = "1bd6ceeb-fffd-456c-a09c-996053a7a08c";
	/**
	 * Request code given to startActivityForResult when the overlay permission screen is opened.
	 */
	private static final int REQUEST_OVERLAY_PERMISSION = 1234;

	/**
	 * Command link to the receiver. release() closes it and sets it to null, which is why the
	 * command methods check it first.
	 */
	private ProtocolClient requestClient = new ProtocolClient();
	/**
	 * Last values reported by the receiver; they are stored only when both duration and position
	 * parse to numbers above zero.
	 */
	private float duration = 0, position = 0;
	/**
	 * Set from receiver state reports, or cleared after a successful pause; the volume commands
	 * are sent only while one of them is true.
	 */
	private boolean playing = false, paused = false;
	private String imei = "";
	/**
	 * Starts at -1 so the first request built carries sequence 0; every request built by this
	 * player shares the counter.
	 */
	private int requestSequence = -1;
	// 101 music, 102 video, 103 image, 2 mirror
	private int mediaType;
	private boolean hasWindowPermission;
	private SharedPreferences preferences;
	private int lelinkPort;
	/**
	 * True from startMirror until stopMirror; while it is set, stop() only ends the mirror.
	 */
	private boolean mirroring;
	private ILelinkMirrorManager mirrorManager;

	private Handler handler;

	private ILelinkPlayerListener playerListener;

	/**
	 * Second connection to the receiver; it carries the upgrade request and delivers state events
	 * to stateListener. It is closed whenever playback stops.
	 */
	private Connection pushSession;

	/**
	 * Set when the "Switching Protocols" reply arrives before the request client is connected;
	 * connectListener then posts MSG_CONNECTED itself. This way handleStartRequest runs once,
	 * after both links are ready.
	 */
	private boolean switchingProtocols = false;

	/**
	 * Replaced in start() by the screen code option when one is given; it is sent on connect for
	 * "htv" 1 or 2, and to the mirror manager.
	 */
	private String screenCode = "000000";


	/**
	 * Type 0 reports a failed push and type 1 a failed mirror to SourceDataReport, with the sub
	 * code as text. Any other type, such as the 2 used by pause and resume, only reaches the
	 * listener.
	 */
	private void reportError(int type, int errorCode, int subCode) {
		LeLog.d(TAG, "mReportSessionId : " + reportSessionId);
		// 0: push, 1: mirror
		if (type == 0) {
			SourceDataReport.getInstance().onPushSend(reportSessionId, Constant.LINK_TYPE_LELINK, SourceDataReport.STATUS_FAILURE, String.valueOf(subCode), null);
		} else if (type == 1) {
			SourceDataReport.getInstance().onMirrorSend(reportSessionId, getUri(), Constant.LINK_TYPE_LELINK, SourceDataReport.STATUS_FAILURE, String.valueOf(subCode), null);
		}
		if (playerListener != null) {
			playerListener.onError(errorCode, subCode);
		}
	}


	/**
	 * Handles the reply to a position poll. When not playing it returns without rescheduling, so
	 * the poll loop ends until playing resumes. The reply header is stripped before plist parsing,
	 * and replies with readyToPlay are not used for position. Example: duration "120.0" and
	 * position "35.5" give onPositionUpdate(120, 35); a position of 0 is not reported.
	 */
	private void handleDurationResponse(String text) {
		if (!playing) {
			return;
		}
		if (!TextUtils.isEmpty(text))
			try {
				NSDictionary dict = (NSDictionary) PropertyListParser.parse(HapplayUtils.removeHeader(text.getBytes()));
				if (!dict.containsKey(KEY_READY_TO_PLAY)) {
					String durationTime = "0", positionTime = "0";
					if (dict.containsKey(KEY_DURATION)) {
						durationTime = dict.objectForKey(KEY_DURATION).toString();
					}
					if (dict.containsKey(KEY_POSITION)) {
						positionTime = dict.objectForKey(KEY_POSITION).toString();
					}
					try {
						if (Float.valueOf(durationTime) > 0 && (Float.valueOf(positionTime)) > 0) {
							// scheduleDurationQuery at the end posts a fresh query, so the pending
							// one is dropped here.
							if (handler != null && handler.hasMessages(MSG_QUERY_DURATION)) {
								handler.removeMessages(MSG_QUERY_DURATION);
							}
							duration = Float.valueOf(durationTime) ;
							position = Float.valueOf(positionTime);
							if (playerListener != null) {
								LeLog.d(TAG, "reverse to uiduration : " + durationTime + "position : " + positionTime);
								playerListener.onPositionUpdate((int) duration, (int) position);
							}
						}
					} catch (Exception e) {
						LeLog.w(TAG, e);
					}
				}
			} catch (Exception e) {
				LeLog.w(TAG, e);
			}
		scheduleDurationQuery();
	}


	private void initMessageHandler() {
		// Bound to the main looper, so listener callbacks posted through it run on the main
		// thread. init must run before start, pause or seekTo, which use the handler directly.
		handler = new Handler(appContext.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case MSG_QUERY_DURATION:
						LeLog.d(TAG, "------------->");
						// The playback-info request has no body, hence a content length of 0.
						String out = buildRequest(new RequestBuilder().playbackInfo(), 0);
						LeLog.d(TAG, "----------- handler start get duration  ----------");
						requestClient.send(new ResultListener() {
							@Override
							public void onResult(String result) {
								LeLog.d(TAG, playing + "  get dration result-->" + result);
								handleDurationResponse(result);
							}
						}, out.getBytes());
						break;
					// arg1 carries the position passed to seekTo.
					case MSG_SEEK:
						String content = new ParamBuilder()
								.put("type", "position")
								.put("uuid", Session.getInstance().getPushUri())
								.putInt("seek-position", msg.arg1).build();
						out = buildRequest(new RequestBuilder().seek(), content.length())
								+ content;
						requestClient.send(new ResultListener() {
							@Override
							public void onResult(String result) {
								// seekTo cancelled the pending poll; it is restarted here whatever
								// the reply says.
								scheduleDurationQuery();
								LeLog.d(TAG, "seek callback result-->" + result);
								result.contains("200");
							}
						}, out.getBytes());
						break;
					case MSG_PAUSE_CALLBACK:
						if (playerListener != null) {
							playerListener.onPause();
						}
						break;
					case MSG_START_CALLBACK:
						setState(1);
						if (playerListener != null) {
							playerListener.onStart();
						}
						break;
					// Posted 3 s after the play order unless a 200 reply or a playing report
					// cancels it, or posted at once when the connection fails.
					case MSG_START_TIMEOUT:
						reportError(0, ILelinkPlayerListener.PUSH_ERROR_PLAY, ILelinkPlayerListener.PUSH_ERROR_NOT_RESPONSED);
						break;
					// Posted with no delay after the upgrade request, so the push session starts
					// listening for events right after that request is sent.
					case MSG_UPGRADE_CHECK:
						if (pushSession != null) {
							pushSession.startListening();
						}
						break;
					// Posted once both the upgrade reply and the connect callback have arrived.
					case MSG_CONNECTED:
						handleStartRequest();
						break;
				}
			}
		};
	}


	/**
	 * Option 1 sends the play info bean when a header or a loop mode (anything but -1) is set;
	 * option 2 sends the media asset when present. Both carry the current push URI, and their
	 * results are only logged.
	 */
	private void sendMediaInfo() {
		if (!TextUtils.isEmpty(playerInfo.getHeader()) || -1 != playerInfo.getLoopMode()) {
			PlayerInfoBean playInfoBean = playerInfo.getPlayInfoBean();
			playInfoBean.setHeader(playerInfo.getHeader());
			playInfoBean.setManifestVer(1);
			playInfoBean.setSessionId(sessionId);
			playInfoBean.setLoopMode(playerInfo.getLoopMode());
			playInfoBean.setUri(Session.getInstance().getPushUri());
			ProtocolManager.getInstance().sendRelevantInfo(new IRelevantInfoListener() {
				@Override
				public void onSendRelevantInfoResult(int option, String result) {
					LeLog.d(TAG, "option : " + option + " result : " + result);
				}
			}, 1, playInfoBean);
		}

		if (playerInfo.getMediaAsset() != null) {
			playerInfo.getMediaAsset().setUri(Session.getInstance().getPushUri());
			ProtocolManager.getInstance().sendRelevantInfo(new IRelevantInfoListener() {
				@Override
				public void onSendRelevantInfoResult(int option, String result) {
					LeLog.d(TAG, "option : " + option + " result : " + result);
				}
			}, 2, playerInfo.getMediaAsset());
		}
	}

	/**
	 * For audio, video and pictures it stops any running mirror, arms the 3 s start timeout and
	 * sends the play order. Type 2 starts mirroring and needs an Activity and Android 5.0 or
	 * later.
	 */
	private void handleStartRequest() {
		handler.removeMessages(MSG_QUERY_DURATION);
		switch (mediaType) {
			case Constant.MIME_TYPE_AUDIO:
			case Constant.MIME_TYPE_VIDEO:
			case Constant.MIME_TYPE_PICTURE:
				if (mirroring) {
					stopMirror();
				}
				scheduleStartTimeout();
				sendPlayOrder();
				break;
			case 2:
                if (playerInfo.getActivity() == null) {
                    reportError(1, ILelinkPlayerListener.MIRROR_ERROR_INIT, ILelinkPlayerListener.MIRROR_ERROR_ACTIVITY_NULL);
                    return;
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    reportError(1, ILelinkPlayerListener.MIRROR_ERROR_INIT, ILelinkPlayerListener.MIRROR_ERROR_UNSUPPORTED);
                    return;
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					startMirror(playerInfo.getActivity());
				} else {
					// On Android 6.0 and later, mirroring needs the overlay permission. If it is
					// neither cached nor granted, the settings screen is opened and mirroring is
					// not started in this call.
					hasWindowPermission = preferences.getBoolean(KEY_HAS_WINDOW_PERMISS, false);
					if (!hasWindowPermission) {
						if (!Settings.canDrawOverlays(playerInfo.getActivity())) {
							Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
									Uri.parse("package:" + playerInfo.getActivity().getPackageName()));
							playerInfo.getActivity().startActivityForResult(i, REQUEST_OVERLAY_PERMISSION);
						} else {
							preferences.edit().putBoolean(KEY_HAS_WINDOW_PERMISS, true).commit();
							startMirror(playerInfo.getActivity());
						}
					} else {
						startMirror(playerInfo.getActivity());
					}
				}
				break;
		}
	}

	@Override
	public void sendDanmaku(DanmukuBean danmukuBean) {
		super.sendDanmaku(danmukuBean);
	}


	/**
	 * Sends an event request with "Connection: Upgrade" and no body on the push session; its reply
	 * reaches stateListener. The push session must already have been created by start().
	 */
	private void sendUpgradeEvent() {
		byte[] upgradeRequest = new RequestBuilder().upgradeRequest().defaultHeaders()
				.userAgent("HappyCast5,0/500.0").deviceId("0x" + DeviceUtil.getMacNoneColon(appContext)).sessionId(sessionId)
				.purpose("event").connection("Upgrade").contentLength("0").buildBytes(true);
		pushSession.send(stateListener, upgradeRequest);
		handler.removeMessages(MSG_UPGRADE_CHECK);
		handler.sendEmptyMessageDelayed(MSG_UPGRADE_CHECK, 0);
	}

	/**
	 * The sequence is incremented before each build, so every request gets a new number.
	 * contentLength must match the body the caller appends after the returned header.
	 */
	public String buildRequest(RequestBuilder builder, int contentLength) {
		requestSequence++;
		return builder.defaultHeaders()
				.userAgent("HappyCast5,0/500.0").contentType("application/plist+xml").deviceId("0x" + DeviceUtil.getMacNoneColon(appContext)).sessionId(sessionId)
				.clientId(Session.getInstance().getUID64()).sequence("" + requestSequence)
				.contentLength("" + contentLength).build(true);
	}

	//for mirror
	public void startMirror(Activity activity) {
		// Does nothing when the factory returned no manager. All settings are copied onto the
		// manager before startMirror, and mirroring is set first so that stop() routes to
		// stopMirror.
		if (mirrorManager != null) {
			mirroring = true;
			mirrorManager.setPlayerListener(playerListener);
			mirrorManager.setAudioEnable(playerInfo.isMirrorAudioEnable());
			mirrorManager.setResolutionLevel(playerInfo.getResolutionLevel());
			mirrorManager.setBitrateLevel(playerInfo.getBitRateLevel());
			mirrorManager.setSessionId(sessionId);
			mirrorManager.setUri(getUri());
			mirrorManager.setScreenCode(screenCode);
			mirrorManager.startMirror(activity, browserInfo);
		}
	}

	/**
	 * Reads the IMEI and the "lelinkport" extra. If the extra is missing or not a number, the port
	 * stays 0 and the error is only logged. Then it creates the handler and the mirror manager.
	 */
	@Override
	public void init(Context context, BrowserInfo serviceInfo, LelinkServiceInfo lelinkServiceInfo) {
		super.init(context, serviceInfo, lelinkServiceInfo);
		try {
			imei = DeviceUtil.getIMEI(appContext);
		} catch (Exception e) {
			LeLog.w(TAG, e);
		}
		preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
		try {
			lelinkPort = Integer.valueOf(serviceInfo.getExtras().get("lelinkport"));
		} catch (Exception e) {
			LeLog.w(TAG, e);
		}
		LeLog.d(TAG, "===>" + lelinkPort);
		initMessageHandler();
		mirrorManager = MirrorManagerFactory.createMirrorManager(context);
	}


	/**
	 * Sends a volume "increase" action; it is skipped unless playing or paused.
	 */
	@Override
	public void addVolume() {
		if (requestClient != null && (playing || paused)) {
			String content = new ParamBuilder().put("type", "volume").put("event", "increase").build();
			String out = buildRequest(new RequestBuilder().action(), content.length()) + content;
			requestClient.send(new ResultListener() {
				@Override
				public void onResult(String result) {
					LeLog.d(TAG, "addVolume result-->" + result);
					result.contains("200");
				}
			}, out.getBytes());
		}
	}


	/**
	 * Receives replies on the push session. A "Switching Protocols" reply posts MSG_CONNECTED when
	 * the request client is already connected; otherwise it sets the flag for connectListener.
	 * Every other reply is treated as a state event.
	 */
	ResultListener stateListener = new ResultListener() {
		@Override
		public void onResult(String result) {
			if (result.contains(RESPONSE_SWITCHING_PROTOCOLS)) {
				if (requestClient != null && requestClient.isConnected()) {
					handler.sendEmptyMessage(MSG_CONNECTED);
				} else {
					switchingProtocols = true;
				}
			} else {
				handleResponse(result);
			}
		}

		// Synchronized on the listener object, so replies are handled one at a time.
		private synchronized void handleResponse(String response) {
			LeLog.d(TAG, "--->" + response);

			// Checked in the raw text, before parsing, so a photohide event stops playback even if
			// the plist cannot be parsed.
			if (response.contains(STOP_PHOTO_HIDE)) {
				if (playerListener != null) {
					playerListener.onStop();
				}
				LeLog.d(TAG, "on PHOTO_HIDE");
				onPlaybackStopped();
				return;
			}

			NSDictionary dict;
			try {
				// Unlike the poll reply, no header is stripped here; a reply that fails to parse
				// is dropped.
				dict = (NSDictionary) PropertyListParser.parse(response.getBytes());
			} catch (Exception e) {
				LeLog.w(TAG, e);
				return;
			}

			if (dict != null) {
				String durationTime = "0";
				String positionTime = "0";
				if (dict.containsKey(KEY_DURATION)) {
					durationTime = dict.objectForKey(KEY_DURATION).toString();
				}
				if (dict.containsKey(KEY_POSITION)) {
					positionTime = dict.objectForKey(KEY_POSITION).toString();
				}
				try {
					// Parsed as floats, as in the poll reply, so "12.5" is reported as 12.
					if (Float.valueOf(durationTime) > 0 && Float.valueOf(positionTime) > 0){
						if (handler != null && handler.hasMessages(MSG_QUERY_DURATION)) {
							handler.removeMessages(MSG_QUERY_DURATION);
						}

						duration = Float.valueOf(durationTime);
						position = Float.valueOf(positionTime);if (playerListener != null) {
							LeLog.d(TAG, "reverse to uiduration : " + durationTime + "position : " + positionTime);
							playerListener.onPositionUpdate((int) duration, (int) position);
						}
					}
				} catch (Exception e) {
					LeLog.w(TAG, e);
				}
				// A media_completion stoptype calls onCompletion only when a listener is set;
				// without one, handling falls through to the state key. phonevideohide always
				// stops playback.
				if (dict.containsKey(KEY_STOP_TYPE)) {
					mediaType = 0;
					String stopType = dict.objectForKey(KEY_STOP_TYPE).toString();
					if (TextUtils.equals(stopType, STOP_MEDIA_COMPLETION)) {
						if (playerListener != null) {
							playerListener.onCompletion();
							LeLog.d(TAG, "on completion");
							onPlaybackStopped();
							return;
						}
					} else if (TextUtils.equals(stopType, STOP_PHONE_VIDEO_HIDE)) {
						if (playerListener != null) {
							playerListener.onStop();
						}
						LeLog.d(TAG, "on stop");
						onPlaybackStopped();
						return;
					}
				}
				if (dict.containsKey(KEY_STATE)) {
					switch (dict.objectForKey(KEY_STATE).toString()) {
						// Only the first playing report after another state schedules onStart (500
						// ms later, which also cancels the start timeout) and restarts the poll.
						case STATE_PLAYING:
							if (!playing) {
								scheduleStartCallback();
								scheduleDurationQuery();
							}
							paused = false;
							playing = true;
							LeLog.d(TAG, "PLAYING");
							break;
						case STATE_ERROR:
							LeLog.d(TAG, "ERROR");
							onPlaybackStopped();
							break;
						// onPause is posted only on a change from playing to paused.
						case STATE_PAUSED:
							LeLog.d(TAG, "PAUSED " + playing);
							if (playing) {
								schedulePauseCallback();
							}
							paused = true;
							playing = false;
							break;
						// A stop with reason "ended" counts as completion; any other stop calls
						// onStop.
						case STATE_STOPPED:
							mediaType = 0;
							if (dict.containsKey(KEY_REASON)) {
								String reason = dict.objectForKey(KEY_REASON).toString();
								if (TextUtils.equals(reason, REASON_ENDED)) {
									if (playerListener != null) {
										playerListener.onCompletion();
									}
									onPlaybackStopped();
									return;
								}
							}
							if (playerListener != null) {
								playerListener.onStop();
							}
							LeLog.d(TAG, "state on stop---------");
							onPlaybackStopped();
							break;
						// Clearing playing here makes the next poll reply end the poll loop until
						// playing is reported again.
						case STATE_LOADING:
							playing = false;
							if (playerListener != null) {
								playerListener.onLoading();
							}
							LeLog.d(TAG, "LOADING");
							break;
					}
				}
			}
		}
	};


	/**
	 * Skipped for mirroring or an empty URL. A negative start position is sent as 0. Audio and
	 * video send a one-item array with start-position; pictures send "image/url" without it. A 200
	 * reply cancels the start timeout and reports success.
	 */
	void sendPlayOrder() {
		String content;
		if (requestClient!=null&&mediaType != 2&&!TextUtils.isEmpty(playerInfo.getUrl())) {
			int startPosition = playerInfo.getStartPosition() > 0 ? playerInfo.getStartPosition() : 0;
			if (mediaType == Constant.MIME_TYPE_AUDIO || mediaType == Constant.MIME_TYPE_VIDEO) {
				content = new ParamBuilder()
						.put("media-type", mediaType == Constant.MIME_TYPE_AUDIO ? "music" : "video")
						.newArray("items", 1)
						.putArrayItemInt("items", 0, "start-position", startPosition)
						.putArrayItem("items", 0, "uuid", Session.getInstance().getPushUri())
						.putArrayItem("items", 0, "content-location", playerInfo.getUrl()).endArray("items").build();

			} else {
                content = new ParamBuilder()
                        .put("media-type", "image/url").newArray("items", 1)
                        .putArrayItem("items", 0, "uuid", Session.getInstance().getPushUri())
                        .putArrayItem("items", 0, "content-location", playerInfo.getUrl()).endArray("items").build();
			}
			String out = buildRequest(new RequestBuilder().play(), content.getBytes().length) + content;
			LeLog.d(TAG, "content  :  " + content);
			requestClient.send(new ResultListener() {
				@Override
				public void onResult(String result) {
					LeLog.d(TAG, "send play order result-->" + result);
					if (result.contains("200")) {
						if (handler != null) {
							handler.removeMessages(MSG_START_TIMEOUT);
						}
						reportPlaySuccess();
					}
				}
			}, out.getBytes());
		}
	}

	/**
	 * Pictures are never polled; removing before posting keeps one query pending at most.
	 */
	void scheduleDurationQuery() {
		if (handler != null && mediaType != Constant.MIME_TYPE_PICTURE) {
			LeLog.d(TAG, "get duration -->" + playing);
			handler.removeMessages(MSG_QUERY_DURATION);
			handler.sendEmptyMessageDelayed(MSG_QUERY_DURATION, DURATION_INTERVAL_MS);
		}
	}

	/**
	 * Closing the push session stops further state events; the paused flag is left as it was.
	 */
	void onPlaybackStopped() {
		playing = false;
		if (pushSession != null) {
			pushSession.close();
		}
		if (handler != null) {
			LeLog.d(TAG, "stop get duration -->" + playing);
			handler.removeMessages(MSG_QUERY_DURATION);
		}
	}

	public void stopMirror() {
		mirroring = false;
		if (mirrorManager != null) {
			mirrorManager.stopMirror();
		}
	}

	/**
	 * Posting onStart also removes the start timeout, so a playing report within 3 s of the play
	 * order prevents the timeout error.
	 */
	void scheduleStartCallback() {
		if (handler != null) {
			handler.removeMessages(MSG_START_CALLBACK);
			handler.removeMessages(MSG_START_TIMEOUT);
			handler.sendEmptyMessageDelayed(MSG_START_CALLBACK, 500);
		}
	}

	void scheduleStartTimeout() {
		if (handler != null) {
			handler.removeMessages(MSG_START_TIMEOUT);
			handler.sendEmptyMessageDelayed(MSG_START_TIMEOUT, 3000);
		}
	}

	/**
	 * Skipped when already paused, and it stops the poll. A 200 reply clears playing and posts
	 * onPause; paused itself is set only when the receiver reports the paused state. Any other
	 * reply goes to the listener as a pause error.
	 */
	@Override
	public void pause() {
		if (requestClient != null && !paused) {
			handler.removeMessages(MSG_QUERY_DURATION);
			String content = new ParamBuilder()
					.put("uuid", Session.getInstance().getPushUri()).build();
			String out = buildRequest(new RequestBuilder().pause(), content.length())
					+ content;
			requestClient.send(new ResultListener() {
				@Override
				public void onResult(String result) {
					if (result.contains("200")) {
						playing = false;
						schedulePauseCallback();
					}else {
						reportError(2, ILelinkPlayerListener.PUSH_ERROR_PAUSE, ILelinkPlayerListener.PUSH_ERROR_NOT_RESPONSED);
					}
					LeLog.d(TAG, "pause result-->" + result);
				}
			}, out.getBytes());
		}
	}

	void schedulePauseCallback() {
		if (handler != null) {
			handler.removeMessages(MSG_PAUSE_CALLBACK);
			handler.sendEmptyMessageDelayed(MSG_PAUSE_CALLBACK, 500);
		}
	}

	@Override
	public synchronized void release() {
		super.release();
		stop();
		if (requestClient != null) {
			requestClient.close();
			requestClient = null;
		}
		if (pushSession != null) {
			pushSession.close();
			pushSession = null;
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		playing = false;
	}

	/**
	 * Only sent while paused. A 200 reply posts onStart; playing is set again when the receiver
	 * reports the playing state.
	 */
	@Override
	public void resume() {
		if (requestClient != null && paused) {
			String content = new ParamBuilder()
					.put("uuid", Session.getInstance().getPushUri()).build();
			String out = buildRequest(new RequestBuilder().resume(), content.length())
					+ content;
			requestClient.send(new ResultListener() {
				@Override
				public void onResult(String result) {
					if (result.contains("200")) {
						scheduleStartCallback();
					}else {
						reportError(2, ILelinkPlayerListener.PUSH_ERROR_RESUME, ILelinkPlayerListener.PUSH_ERROR_NOT_RESPONSED);
					}
					LeLog.d(TAG, "resume result-->" + result);
				}
			}, out.getBytes());
		}
	}

	/**
	 * Seeks are debounced by 300 ms and each call replaces the pending one. Example: seekTo(10)
	 * then seekTo(20) 100 ms later sends one seek, to 20.
	 */
	@Override
	public void seekTo(int pos) {
		if (requestClient == null) {
			return;
		}
		handler.removeMessages(MSG_QUERY_DURATION);
		handler.removeMessages(MSG_SEEK);
		handler.sendMessageDelayed(Message.obtain(null, MSG_SEEK, pos, 0), 300);
	}

	@Override
	public void setPlayerListener(ILelinkPlayerListener l) {
		playerListener = l;
	}

	/**
	 * Sets the volume property to the given value; it is skipped unless playing or paused.
	 */
	@Override
	public void setVolume(int volume) {
		if (requestClient != null && (playing || paused)) {
			String content = new ParamBuilder()
					.put("prop-type", "volume").putInt("value", volume).build();
			String out = buildRequest(new RequestBuilder().setProperty(), content.length())
					+ content;
			requestClient.send(new ResultListener() {
				@Override
				public void onResult(String result) {
					LeLog.d(TAG, "result-->" + result);
					result.contains("200");
				}
			}, out.getBytes());
		}
	}

	/**
	 * Connects to the receiver and starts a push or mirror session.
	 */
	@Override
	public void start() {
		// Cleared so that only this session's upgrade reply counts. Pending messages from an
		// earlier session are dropped, and both links are closed before reconnecting.
		switchingProtocols = false;
		sessionId = SourceDataReport.getInstance().getSessionId();
		mediaType = playerInfo.getType();
		handler.removeCallbacksAndMessages(null);
		playing = false;
		//屏幕扫码
		Object sc = playerInfo.getOption(BrowseOptionNames.OPTION_SCREEN_CODE, null);
		if (sc != null) {
			screenCode = sc.toString();
		}
		requestClient.close();
		if (pushSession != null) {
			pushSession.close();
		}

		// Mirroring needs no push connection and goes straight to handleStartRequest.
		if (2 == mediaType) {
			handleStartRequest();
			return;
		}
		sendMediaInfo();
		// A missing "htv", or any value but "1" and "2", connects as "0" does, without the screen
		// code.
		switch (String.valueOf(browserInfo.getExtras().get("htv"))) {
			case "0":
			default:
				pushSession = new Connection(browserInfo.getIp(), lelinkPort);
				requestClient.connect(browserInfo.getIp(), lelinkPort, connectListener);
				break;
			case "1":
			case "2":
				pushSession = new Connection(browserInfo.getIp(), lelinkPort, sessionId, screenCode);
				requestClient.connect(browserInfo.getIp(), lelinkPort, sessionId, screenCode, connectListener);
				break;
		}
		// The upgrade is sent right after connecting; whichever of its reply and the connect
		// callback comes second posts MSG_CONNECTED.
		sendUpgradeEvent();
	}

	/**
	 * "success" posts MSG_CONNECTED only if the upgrade reply has already arrived. "603" reports
	 * that a screen code is needed and "453" an unsupported receiver. Any other reason triggers
	 * the start-timeout error at once.
	 */
	ProtocolClient.ConnectCallback connectListener = new ProtocolClient.ConnectCallback() {
		@Override
		public void onResult(String reason) {
			LeLog.d(TAG, "connect callback " + reason);
			if (reason.equals("success") && switchingProtocols) {
				if (handler != null) {
					handler.sendEmptyMessage(MSG_CONNECTED);
				}
			} else if (reason.equals("603")) {
				if (playerListener != null) {
					playerListener.onError(ILelinkPlayerListener.PUSH_ERROR_PLAY, ILelinkPlayerListener.NEED_SCREENCODE);
				}
			} else if (reason.equals("453")) {
				if (playerListener != null) {
					playerListener.onError(ILelinkPlayerListener.PUSH_ERROR_PLAY, ILelinkPlayerListener.GRAP_UNSUPPORTED);
				}
			} else if (!reason.equals("success")) {
				if (handler != null) {
					handler.sendEmptyMessage(MSG_START_TIMEOUT);
				}
			}
		}
	};

	/**
	 * While mirroring, only the mirror is stopped. Otherwise it closes the push session, stops the
	 * poll and sends a stop command whose media-type comes from mediaType (video gives "video", 0
	 * gives ""). Any reply resets mediaType and calls onStop.
	 */
	@Override
	public void stop() {
		if (mirroring) {
			stopMirror();
			return;
		}
		LeLog.d(TAG, "stop00---" + sessionId);

		if (requestClient != null) {
			try {
				if (pushSession != null) {
					pushSession.close();
				}
				handler.removeMessages(MSG_QUERY_DURATION);
				String pushType = "";
				switch (mediaType) {
					case Constant.MIME_TYPE_PICTURE:
						pushType = "image/url";
						break;
					case Constant.MIME_TYPE_VIDEO:
						pushType = "video";
						break;
					case Constant.MIME_TYPE_AUDIO:
						pushType = "music";
						break;
				}
				String content = new ParamBuilder().put("media-type", pushType)
						.put("uuid", Session.getInstance().getPushUri()).build();
				String out = buildRequest(new RequestBuilder().stop(), content.length()) + content;
				requestClient.send(new ResultListener() {
					@Override
					public void onResult(String result) {
						LeLog.d(TAG, "stop result-->" + result);
						mediaType = 0;
						if (playerListener != null) {
							playerListener.onStop();
						}

					}
				}, out.getBytes());
			} catch (Exception e) {
				LeLog.w(TAG, e);
			}
		}
	}

	@Override
	public void subVolume() {
		if (requestClient != null && (playing || paused)) {
			String content = new ParamBuilder().put("type", "volume").put("event", "decrease")
					.build();
			String out = buildRequest(new RequestBuilder().action(), content.length()) + content;
			requestClient.send(new ResultListener() {
				@Override
				public void onResult(String result) {
					LeLog.d(TAG, "subVolume result-->" + result);
					result.contains("200");
				}
			}, out.getBytes());
		}
	}
}
