/*
 * Connects the Facebook Android SDK to the native game engine. Login, Graph API requests, game
 * request dialogs and sharing run on the Java side, and their results go to the static native
 * methods at the end, often wrapped in mainActivity.queueUntilGameIsRunning so the engine sees
 * them only once the game runs. The constructor creates one CallbackManager, which is shared by
 * the login manager, the shared game request dialog and every invite dialog; onActivityResult must
 * forward activity results to it, or none of their callbacks fire. A ProfileTracker turns profile
 * changes into onLoggedIn and onLoggedOut calls. Most public operations first check isSessionValid
 * and, when it fails, start login(true) or requestWritePermissions(true) instead of doing the
 * work.
 */
package com.callalio.puzzlerpg;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookHelper {
	public AppEventsLogger eventsLogger;
	public Main mainActivity;
	/**
	 * One dialog instance reused by sendItemRequestToMany; the callback registered on it in the
	 * constructor records which friends were asked.
	 */
	public GameRequestDialog gameRequestDialog;
	/**
	 * Started in the constructor and stopped in onDestroy.
	 */
	public ProfileTracker profileTracker;
	/**
	 * Shared dispatch point for login and dialog results; it only receives them through
	 * onActivityResult.
	 */
	public CallbackManager callbackManager;
	public String logTag = "FacebookHelper";
	// Request code of the invite dialog, apart from the shared dialog's default one.
	public static final int INVITE_REQUEST_CODE = 1;

	/**
	 * Registers the profile tracker, the login callback and the shared game request dialog
	 * callback at once, so they must exist before any login or dialog is started.
	 */
	public FacebookHelper(Main activity) {
		mainActivity = activity;
		callbackManager = CallbackManager.Factory.create();

		eventsLogger = AppEventsLogger.newLogger(activity);

		// Tracks changes to the current Facebook Profile while the app runs
		profileTracker = new ProfileTracker() {
			@Override
			public void onCurrentProfileChanged(Profile oldProfile, final Profile currentProfile) {
				Log.i(logTag, "Facebook current profile changed " + oldProfile + " vs. " + currentProfile);
				// A profile appearing where there was none counts as a login, and a profile
				// disappearing counts as a logout.
				if (currentProfile != null && oldProfile == null) {
					mainActivity.queueUntilGameIsRunning(new Runnable() {
						@Override
						public void run() {
							onLoggedIn();
						}
					});
				} else if (currentProfile == null && oldProfile != null) {
					mainActivity.queueUntilGameIsRunning(new Runnable() {
						@Override
						public void run() {
							onLoggedOut();
						}
					});
				} else if (currentProfile != oldProfile) {
					mainActivity.queueUntilGameIsRunning(new Runnable() {
						@Override
						public void run() {
							onLoggedOut();
							onLoggedIn();
						}
					});
				}
			}
		};
		// Without startTracking the override above is never called.
		profileTracker.startTracking();

		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onCancel() {
				Log.i(logTag, "Facebook login did cancel");
				// The pending authorization state is cleared right away, whatever the token check
				// below finds.
				mainActivity.notifyFacebookAuthorizationFinished();

				// A cancel while a token still exists may leave an older session usable, so the
				// token is refreshed and the tracker below decides between onLoggedIn and
				// onLoggedOut.
				if (AccessToken.getCurrentAccessToken() != null) {
					mainActivity.queueUntilGameIsRunning(new Runnable() {
						@Override
						public void run() {
							// The tracker is built and started on the UI thread, and only after
							// the queued runnable runs, that is, once the game is running.
							mainActivity.runOnUiThread(new Runnable() {
								public void run() {
									final AccessTokenTracker tracker = new AccessTokenTracker() {
										@Override
										public void onCurrentAccessTokenChanged(AccessToken oldToken, AccessToken currentToken) {
											// One-shot tracker: it stops on the first change, so
											// later token changes do not fire login callbacks
											// again.
											stopTracking();
											if (currentToken == null) {
												Log.e(logTag, "Login Failed: cannot refresh token");
												onLoggedOut();
											}
											else {
												// A token without user_friends is only logged;
												// onLoggedIn still fires.
												if (!currentToken.getPermissions().contains("user_friends")) {
													Log.e(logTag, "Login Failed: You must login and grant access to your friends list to use this feature");
												}
												onLoggedIn();
											}
										}
									};
									// Tracking starts before the refresh so the change the refresh
									// makes is not missed.
									tracker.startTracking();
									// If the refresh fails, the token does not change, so
									// refreshFailure stops the tracker and reports a logout
									// instead.
									AccessToken.refreshCurrentAccessTokenAsync(refreshFailure(tracker));
								}
							});
						}
					});
				}
				else {
					Log.e(logTag, "Login Failed: cancel by user");
				}
			}

			@Override
			public void onError(FacebookException exception) {
				Log.i(logTag, "Facebook login did fail: " + exception.toString());
				mainActivity.notifyFacebookAuthorizationFinished();

				// Same refresh-and-decide path as onCancel, but without the user_friends check.
				if (AccessToken.getCurrentAccessToken() != null) {
					mainActivity.queueUntilGameIsRunning(new Runnable() {
						@Override
						public void run() {
							mainActivity.runOnUiThread(new Runnable() {
								public void run() {
									final AccessTokenTracker tracker = new AccessTokenTracker() {
										@Override
										public void onCurrentAccessTokenChanged(AccessToken oldToken, AccessToken currentToken) {
											stopTracking();
											if (currentToken == null) {
												Log.e(logTag, "Login Failed: cannot refresh token");
												onLoggedOut();
											}
											else {
												onLoggedIn();
											}
										}
									};
									tracker.startTracking();
									AccessToken.refreshCurrentAccessTokenAsync(refreshFailure(tracker));
								}
							});
						}
					});
				}
				else {
					Log.e(logTag, "Login Failed: cannot connect to Facebook");
				}
			}

			@Override
			public void onSuccess(final LoginResult result) {
				// Success only clears the pending state, and only once the game runs; onLoggedIn
				// is not called here. In this class it comes from the profile tracker, from
				// login() with a valid session, or from the refresh paths after a cancel or an
				// error.
				mainActivity.queueUntilGameIsRunning(new Runnable() {
					@Override
					public void run() {
						Log.i(logTag, "Facebook did login: " + result.toString());
						mainActivity.notifyFacebookAuthorizationFinished();
					}
				});
			}
		});

		{
			gameRequestDialog = new GameRequestDialog(activity);
			gameRequestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
				@Override
				public void onSuccess(GameRequestDialog.Result result) {
					// A null or empty recipient list records nothing. The native call runs
					// directly on the callback thread and is not queued.
					List<String> recipients = result.getRequestRecipients();
					if (recipients != null && recipients.size() > 0) {
						String[] ids = new String[recipients.size()];
						recipients.toArray(ids);
						setLastAskedClueTime(ids);
					}
				}

				@Override
				public void onCancel() {
					Log.i(logTag, "GameRequestDialog did cancel");
				}

				@Override
				public void onError(FacebookException error) {
					Log.i(logTag, "GameRequestDialog did fail: " + error.getMessage());

				}
			});
		}
	}

	/**
	 * Delete a specific Facebook request made to the user
	 */
	public void deleteRequest(String requestId) {
		// Deletes the request object by id using the current token; the response is only logged
		// and the engine is not told.
		GraphRequest.newDeleteObjectRequest(AccessToken.getCurrentAccessToken(), requestId, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				Log.i(logTag, response.toString());
			}
		}).executeAsync();
	}

	/**
	 * A failed refresh leaves the token as it was, so the tracker waiting for its change is
	 * stopped here and the game told that the token could not be refreshed.
	 */
	private AccessToken.AccessTokenRefreshCallback refreshFailure(final AccessTokenTracker tracker) {
		// OnTokenRefreshed is left empty because a successful refresh is reported by the tracker's
		// token-change callback.
		return new AccessToken.AccessTokenRefreshCallback() {
			@Override
			public void OnTokenRefreshed(AccessToken accessToken) {
			}

			@Override
			public void OnTokenRefreshFailed(FacebookException exception) {
				tracker.stopTracking();
				Log.e(logTag, "Login Failed: cannot refresh token");
				onLoggedOut();
			}
		};
	}

	/**
	 * Returns null when no one is logged in.
	 */
	public String getAccessTokenString() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		return (token != null) ? token.getToken() : null;
	}

	/**
	 * Make a Graph API call to obtain a list of the app user's Facebook
	 * friends that also use this game.
	 */
	public void getAppUsersFriendsUsing() {
		Log.d(logTag, "getAppUsersFriendsUsing ");
		if (isSessionValid(true)) {
			// The callback keeps only friends that have a name and installed set to true.
			GraphRequest request = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
				@Override
				public void onCompleted(final JSONArray array, GraphResponse response) {
					Log.d(logTag, "getAppUsersFriendsUsing " + response.toString());
					if (array != null) {
						final ArrayList<String> friendIds = new ArrayList<String>();

						for (int i = 0; i < array.length(); i++) {
							JSONObject friend = array.optJSONObject(i);
							if (friend != null) {
								// A missing name yields null, which excludes that friend.
								String name = friend.optString("name", null);
								boolean installed = friend.optBoolean("installed", false);
								if ((name != null) && installed) {
									// org.json's optString returns an empty string when id is
									// absent, so such a friend is added with an empty id.
									friendIds.add(friend.optString("id"));
								}
							}
						}

						// The engine gets the friend ids first and then incoming requests are
						// fetched, so queryMe leads to getAppUsersFriendsUsing, which leads to
						// getFriendsRequests.
						mainActivity.queueUntilGameIsRunning(new Runnable() {
							@Override
							public void run() {
								updateFacebookFriends(friendIds.toArray(new String[friendIds.size()]));
								getFriendsRequests();
							}
						});
					}
				}
			});

			Bundle parameters = new Bundle();
			parameters.putString("fields", "id,name,first_name,last_name,installed");
			// Only the first page of up to 200 friends is read; no further pages are requested.
			parameters.putString("limit", "200");

			request.setParameters(parameters);
			request.executeAsync();
		}
	}

	/**
	 * Get the requests sent to the user via the social network from Facebook
	 */
	public void getFriendsRequests() {

		if (isSessionValid(true)) {
			GraphRequest.Callback callback = new GraphRequest.Callback() {
				@Override
				public void onCompleted(GraphResponse response) {
					// Pending social actions are cleared before parsing, so they are rebuilt from
					// this response alone and stay empty if the body is unusable.
					if (response != null) {
						clearFacebookSocialActions();
						try {
							JSONArray invitable = response.getJSONObject().getJSONArray("data");
							if (invitable != null) {
								final int count = invitable.length();
								if (count > 0) {
									boolean update = false;
									for (int i = 0; i < count; i++) {
										JSONObject request = invitable.getJSONObject(i);
										// Each request's data field is itself a JSON string, as
										// built by sendItemRequestToMany; for example
										// {"item":"potion","num":"3"} gives item potion and count2
										// 3, because getInt accepts numeric strings.
										if (request.has("id") && request.has("data") && request.has("from")) {
											String requestId = request.getString("id");
											String data = request.getString("data");
											JSONObject dataObject = new JSONObject(data);
											if (dataObject.has("item") && dataObject.has("num")) {
												String item = dataObject.getString("item");
												int count2 = dataObject.getInt("num");
												// An entry with an empty item name is skipped and
												// does not trigger an update.
												if (item.length() > 0) {
													JSONObject from = request.getJSONObject("from");
													addItemRequestToPendingSocialActions(requestId, item, count2, from.getString("id"), from.getString("name"));
													update = true;
												}
											}
										}
									}
									// The engine is notified once, and only if at least one
									// request was added.
									if (update) postAppRequestUpdate();
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			};

			GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me/apprequests", callback).executeAsync();
		}
	}

	/**
	 * Make a Graph API call to obtain a list of the app user's Facebook
	 * friends that do not use this game.
	 */
	public void getInvitableFriends() {

		if (isSessionValid(true)) {
			Bundle params = new Bundle();
			params.putString("fields", "id,name,first_name,last_name,picture");
			params.putString("limit", "500");

			GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/invitable_friends", params, HttpMethod.GET, new GraphRequest.Callback() {
				@Override
				public void onCompleted(GraphResponse response) {
					final ArrayList<Object> allFriends = new ArrayList<Object>();
					// updateInvitableFriends runs in every case, so on an error or a parse failure
					// the engine gets an empty or partial list.
					if (response.getError() == null) {
						try {
							JSONArray invitable = response.getJSONObject().getJSONArray("data");
							if (invitable != null) {
								final int count = invitable.length();

								if (count > 0) {
									for (int i = 0; i < count; i++) {
										JSONObject friend = invitable.getJSONObject(i);
										// Each entry is a String[5] holding id, name, picture url,
										// first name and last name, in that order.
										allFriends.add(new String[] {
												friend.getString("id"), friend.getString("name"), friend.getJSONObject("picture").getJSONObject("data").getString("url"), friend.getString("first_name"),
												friend.getString("last_name")
										});
									}
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					updateInvitableFriends(allFriends.toArray());
				}
			});
			request.executeAsync();
		}
		else {
			login(true);
		}
	}

	/**
	 * Determine whether this user has granted publish permissions.
	 *
	 * @return true or false
	 */
	public boolean hasWritePermission() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (token != null && !token.isExpired()) {
			// Only a non-expired token is checked; an expired one counts as having no publish
			// permission.
			return token.getPermissions().contains("publish_actions");
		}
		return false;
	}

	/**
	 * Present the Facebook dialog for inviting friends to the game.
	 */
	public void inviteFriends(String[] recipientFilter) {

		if (isSessionValid(true)) {
			GameRequestContent.Builder content = new GameRequestContent.Builder().setMessage(mainActivity.renderer.getLocalizedString("Come play Stone Breaker! An epic idle role-playing game!"));

			// Given recipients, the dialog is addressed to them; otherwise it is limited to
			// friends who do not use the app.
			if (recipientFilter != null && recipientFilter.length > 0) {
				content.setRecipients(Arrays.asList(recipientFilter));
			}
			else {
				content.setFilters(GameRequestContent.Filters.APP_NON_USERS);
			}
			GameRequestContent realContent = content.build();

			// A fresh dialog per call, registered on the shared callbackManager, so results arrive
			// through onActivityResult. Its own request code keeps the shared gameRequestDialog's
			// callback registered.
			GameRequestDialog inviteDialog = new GameRequestDialog(mainActivity);

			// Every outcome reaches the engine through didInviteFriends; a cancel is reported as
			// failure with a null message.
			inviteDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
				public void onSuccess(GameRequestDialog.Result result) {
					didInviteFriends(true, null);
				}

				public void onCancel() {
					didInviteFriends(false, null);
				}

				public void onError(FacebookException error) {
					didInviteFriends(false, error.getLocalizedMessage());
				}
			}, INVITE_REQUEST_CODE);

			// If the dialog cannot show this content, nothing is shown and didInviteFriends is
			// never called.
			if (inviteDialog.canShow(realContent)) {
				inviteDialog.show(realContent);
			}
		} else {
			login(true);
		}
	}

	/**
	 * Determine whether users session is valid.
	 *
	 * @return true or false
	 */
	public boolean isSessionValid(boolean requireFriendsPermission) {
		AccessToken token = AccessToken.getCurrentAccessToken();

		// Example: a live token granted only email passes isSessionValid(false) but fails
		// isSessionValid(true).
		return token != null && !token.isExpired() && (!requireFriendsPermission || token.getPermissions().contains("user_friends"));
	}

	/**
	 * Login to Facebook.
	 *
	 * @param triggerUI  Whether or not to trigger login UI if session is closed
	 */
	public void login(boolean triggerUI) {
		// The log line always evaluates the check with the friends permission required, whatever
		// triggerUI is.
		Log.i(logTag, "login: " + triggerUI + " (" + isSessionValid(true) + ")");

		// Without the login UI a non-expired token counts as logged in even without user_friends;
		// with it, a token missing user_friends opens the UI to ask for it. With no valid token
		// and triggerUI false, nothing happens.
		if (!isSessionValid(triggerUI)) {
			if (triggerUI) {
				mainActivity.notifyFacebookAuthorizationPending();
				// Asks for user_friends and email; the outcome arrives through the login callback
				// registered in the constructor.
				LoginManager.getInstance().logInWithReadPermissions(mainActivity, Arrays.asList("user_friends", "email"));
			}
		}
		else {
			// A valid session queues onLoggedIn again on every call, even if the engine was
			// already told.
			mainActivity.queueUntilGameIsRunning(new Runnable() {
				@Override
				public void run() {
					onLoggedIn();
				}
			});
		}
	}

	/**
	 * Must be called from the hosting activity's onActivityResult, since login, share and game
	 * request results all pass through callbackManager.
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public void onDestroy() {
		profileTracker.stopTracking();
	}

	public void logout() {
		LoginManager.getInstance().logOut();
	}

	/**
	 * Records the app activation with App Events each time the activity resumes.
	 */
	public void onResume() {
		// Record the app activation with Facebook App Events
		AppEventsLogger.activateApp(mainActivity.getApplication());
	}

	public void onPause() {
	}

	public void postFeed(String picture, String title, String description) {

		// Without publish permission this only opens the permission request and posts nothing; the
		// caller has to call postFeed again afterwards.
		if (hasWritePermission()) {
			if (ShareDialog.canShow(ShareLinkContent.class)) {
				ShareLinkContent content = new ShareLinkContent.Builder().setImageUrl(Uri.parse(picture)).setContentTitle(title).setContentDescription(description).build();

				ShareDialog.show(mainActivity, content);
			}
		} else {
			requestWritePermissions(true);
		}
	}

	/**
	 * Share a photo with this user's Facebook friends.
	 *
	 * @return A unique request ID that gets passed back to the engine
	 */
	public String pushPhoto(String caption, final byte[] photo, int width, int height) {
		// The id is returned at once, before the upload finishes; the result later reaches the
		// engine through pushPhotoDidSucceed or pushPhotoDidFail with the same id. An empty string
		// means a login or permission flow was started instead.
		if (isSessionValid(false)) {
			if (hasWritePermission()) {
				final String imageRequestId = UUID.randomUUID().toString();

				Bundle params = new Bundle();
				params.putByteArray("source", photo);
				params.putString("message", caption);
				new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/photos", params, HttpMethod.POST, new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						if (response.getError() == null) {
							pushPhotoDidSucceed(imageRequestId);
						}
						else {
							pushPhotoDidFail(imageRequestId);
						}
					}
				}).executeAsync();
				return imageRequestId;
			} else {
				requestWritePermissions(true);
			}
		} else {
			login(true);
		}

		return "";
	}

	/**
	 * Make a Graph API call to obtain the Facebook information for the user who logged in to
	 * this device.
	 */
	public void queryMe() {

		if (isSessionValid(false)) {
			GraphRequest.GraphJSONObjectCallback callback = new GraphRequest.GraphJSONObjectCallback() {
				@Override
				public void onCompleted(final JSONObject fbuser, GraphResponse response) {
					if (fbuser != null) {
						try {
							// Missing fields become null, and a missing age_range or min value
							// gives 0.
							final String id = fbuser.optString("id", null);
							final String name = fbuser.optString("name", null);
							final String email = fbuser.optString("email", null);
							final String gender = fbuser.optString("gender", null);
							int age_range = 0;
							JSONObject age_range_obj = fbuser.optJSONObject("age_range");
							if (age_range_obj != null) {
								age_range = age_range_obj.optInt("min", 0);
							}
							// A final copy is needed so the anonymous Runnable can capture it.
							final int min_age = age_range;

							mainActivity.queueUntilGameIsRunning(new Runnable() {
								@Override
								public void run() {
									updateFacebookProfile(id, name, email, gender, min_age);
									// Profile first, then friends, and from there incoming
									// requests, in that order.
									getAppUsersFriendsUsing();
								}
							});
						} catch (Exception ex) {

						}
					}
				}
			};

			GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), callback);

			Bundle params = new Bundle();
			params.putString("fields", "id,name,email,age_range, gender, first_name,last_name, installed");
			request.setParameters(params);
			request.executeAsync();
		}
	}

	public boolean requestWritePermissions(boolean triggerUI) {

		// Returns the state from before any prompt, so it is false even when the permission dialog
		// was just opened.
		final boolean hasWritePermission = hasWritePermission();
		if (!hasWritePermission && triggerUI) {
			LoginManager.getInstance().logInWithPublishPermissions(mainActivity, Arrays.asList("publish_actions"));
		}

		return hasWritePermission;
	}

	/**
	 * Send an achievements API call letting Facebook know what the user has accomplished.
	 */
	public void sendAchievement(String achievementName) {

		// Needs both a session with user_friends and publish permission; otherwise it does nothing
		// and shows no prompt.
		if (isSessionValid(true)) {
			if (hasWritePermission()) {
				GraphRequest.Callback callback = new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						Log.i(logTag, response.toString());
					}
				};

				GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me/achievements", callback);

				Bundle params = new Bundle();
				params.putString("achievement", achievementName);
				request.setHttpMethod(HttpMethod.POST);
				request.setParameters(params);
				request.executeAsync();
			}
		}
	}

	/**
	 * A request to get help from multiple friends.
	 */
	public void sendItemRequestToMany(String message, String item, int count, String[] recipients) {

		if (isSessionValid(true)) {
			// Stays as an empty JSON object if building the payload throws.
			String data = "{}";
			try {
				JSONObject object = new JSONObject();
				object.putOpt("item", item);
				// num is stored as a string; for count 3 the data becomes like
				// {"item":"potion","num":"3"}, which getFriendsRequests reads back with getInt.
				object.putOpt("num", String.valueOf(count));
				data = object.toString();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			GameRequestContent.Builder content = new GameRequestContent.Builder().setMessage(message).setTitle("Can you help me?").setData(data);

			if (recipients != null && recipients.length > 0) {
				content.setRecipients(Arrays.asList(recipients));
			}
			else {
				content.setFilters(GameRequestContent.Filters.APP_NON_USERS);
			}
			GameRequestContent realContent = content.build();

			{
				// The shared dialog is used so its constructor callback records the recipients
				// through setLastAskedClueTime.
				if (gameRequestDialog.canShow(realContent)) {
					gameRequestDialog.show(realContent);
				}
			}
		} else {
			login(true);
		}
	}

	/**
	 * Send a game request to a single friend.
	 */
	public void sendRequestTo(String message, String friendID) {
		if (isSessionValid(true)) {
			// Uses the static show with no registered callback, so the engine is never told the
			// outcome.
			if (GameRequestDialog.canShow()) {
				GameRequestContent content = new GameRequestContent.Builder().setMessage(message).setTitle("Can you help me?").setTo(friendID).build();

				GameRequestDialog.show(mainActivity, content);
			}
		} else {
			login(true);
		}
	}

	public void sendScore(int score) {

		// Checks only publish permission; hasWritePermission already rejects a missing or expired
		// token.
		if (hasWritePermission()) {
			GraphRequest.Callback callback = new GraphRequest.Callback() {
				@Override
				public void onCompleted(GraphResponse response) {
					Log.i(logTag, response.toString());
				}
			};

			GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me/scores", callback);

			Bundle params = new Bundle();
			params.putString("score", String.valueOf(score));
			request.setHttpMethod(HttpMethod.POST);
			request.setParameters(params);
			request.executeAsync();
		}
	}

	/**
	 * Share a photo URL with this user's Facebook friends.
	 *
	 * @return A unique request ID that gets passed back to the engine
	 */
	public String pushPhoto(String photoUrl, String caption) {

		// Same flow as the byte-array pushPhoto, but Facebook fetches the image from photoUrl
		// instead of receiving its bytes.
		if (isSessionValid(false)) {
			if (hasWritePermission()) {
				final String imageRequestId = UUID.randomUUID().toString();

				Bundle params = new Bundle();

				params.putString("url", photoUrl);
				params.putString("message", caption);

				new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/photos", params, HttpMethod.POST, new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						if (response.getError() == null) {
							pushPhotoDidSucceed(imageRequestId);
						}
						else {
							pushPhotoDidFail(imageRequestId);
						}
					}
				}).executeAsync();
				return imageRequestId;
			} else {
				requestWritePermissions(true);
			}
		} else {
			login(true);
		}

		return "";
	}

	/**
	 * Static native methods implemented by the engine; some are called straight from SDK callback
	 * threads, while others are queued through queueUntilGameIsRunning.
	 */
	public static native void onLoggedIn();

	public static native void onLoggedOut();

	public static native void didInviteFriends(boolean success, String errorMessage);

	public static native void updateFacebookFriends(String[] friendIds);

	public static native void updateFacebookProfile(String id, String name, String email, String gender, int min_age);

	public static native void postAppRequestUpdate();

	public static native void updateInvitableFriends(Object[] userList);

	public static native void updateFriendsListUI();

	public static native void clearFacebookSocialActions();

	public static native void addItemRequestToPendingSocialActions(String requestId, String item, int count, String fromId, String fromName);

	public static native void requestFriendsListUpdate(boolean all);

	public static native void setLastAskedClueTime(String[] friendsAsked);

	public static native void pushPhotoDidSucceed(String requestID);

	public static native void pushPhotoDidFail(String requestID);
}
