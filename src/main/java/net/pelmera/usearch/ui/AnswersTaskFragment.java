/*
 * Runs one Parse operation in the background: posting a new answer to a question, or toggling an
 * answer's plus or minus rating through a cloud function. newInstance packs the arguments, and
 * onCreate reads them and starts an AsyncTask at once, so each fragment instance runs its task a
 * single time. setRetainInstance keeps the instance and its running task alive across activity
 * recreation. onAttach rebuilds the listener list from the host activity and its fragments, and
 * onDetach clears it. Each AsyncTask hook reports to whichever listeners are attached at that
 * moment, passing the task id, the data index, the result stored in mResult and any error.
 */
package net.pelmera.usearch.ui;

import android.app.Activity;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.pelmera.usearch.Answer;
import net.pelmera.usearch.Question;

public class AnswersTaskFragment extends Fragment {
	/**
	 * Implemented by the host activity or any of its fragments. Every method gets back the task id
	 * and data index given to newInstance, so one listener can tell several running fragments
	 * apart.
	 */
	public interface AnswersTaskCallbacks {
		void onPreExecute(final byte taskId, final int dataIndex);

		void onPostExecute(final byte taskId, final int dataIndex,
				final Object result, final Exception error);

		void onProgressUpdate(final byte taskId, final int dataIndex,
				final Integer... values);

		void onCancelled(final byte taskId, final int dataIndex,
				final Object result, final Exception error);
	}

	public static final String TAG = "AnswersTaskFragment";

	/**
	 * Task ids switched on in doInBackground. Any other value skips every case, so the listeners
	 * get a null result and a null error.
	 */
	public static final byte ADD_ANSWER = 0;
	public static final byte TOGGLE_PLUS_RATING = 1;
	public static final byte TOGGLE_MINUS_RATING = 2;

	/**
	 * Rebuilt in each onAttach and set to null in onDetach, so hooks that fire while detached
	 * reach no one.
	 */
	private List<AnswersTaskCallbacks> mCallbacks;

	private AnswersTask mTask;

	private byte mTaskId;
	private int mDataIndex;

	/**
	 * Set by doInBackground and read in onPostExecute or onCancelled. For ADD_ANSWER it holds the
	 * refetched Question; for the toggles it holds whatever the cloud function returned.
	 */
	private Object mResult;

	private String mQuestionId;
	private String mAnswerId;
	private String mAnswerText;

	private class AnswersTask extends
			AsyncTask<Void, Integer, Exception> {
		@Override
		protected void onPreExecute() {
			if (mCallbacks != null) {
				for (int i = 0; i < mCallbacks.size(); i++) {
					AnswersTaskCallbacks c = mCallbacks.get(i);
					c.onPreExecute(mTaskId, mDataIndex);
				}
			}
		}

		@Override
		protected Exception doInBackground(Void... arg0) {
			switch (mTaskId) {
			case ADD_ANSWER:
				// Cleared first, so any failure before the final assignment reports a null result.
				mResult = null;

				try {
					final ParseUser user = ParseUser.getCurrentUser();

					if (user != null) {
						// createWithoutData builds a pointer that carries only the id; the fetch
						// after the save fills in its fields.
						final Question question = ParseObject
								.createWithoutData(Question.class, mQuestionId);
						final Answer answer = new Answer();

						answer.setComment(mAnswerText);
						answer.setIsCamfind(false);
						answer.setMinusRating(0);
						answer.setPlusRating(0);
						answer.setQuestion(question);
						answer.setUserUUID(user.getUsername());

						// Coordinates are attached only when the setting is on and a last location
						// exists. A failure here is logged and the answer is still saved without a
						// location.
						if (net.pelmera.usearch.ui.SettingsActivity.getAddLocationToAnswers() == true
								&& net.pelmera.usearch.UsearchApplication
										.getLastLocation() != null) {
							try {
								final Location lastLocation = new Location(
										net.pelmera.usearch.UsearchApplication
												.getLastLocation());
								final ParseGeoPoint location = new ParseGeoPoint(
										lastLocation.getLatitude(),
										lastLocation.getLongitude());
								Log.e("AnswersTaskFragment",
										"AnswersTaskFragment.AnswersTask.doInBackground: lastLocation.getLatitude() => "
												+ lastLocation.getLatitude()
												+ ", lastLocation.getLongitude() => "
												+ lastLocation.getLongitude());
								answer.setLocation(location);
							} catch (Exception e) {
								Log.e("AnswersTaskFragment", e.getMessage(), e);
								net.pelmera.usearch.util.ErrorLogUtils
										.addErrorLog(
												"AnswersTaskFragment",
												"AnswersTaskFragment.AnswersTask.doInBackground",
												e);
							}
						}

						// Address fields follow the same rule as the location above. Any of the
						// three may be null, and they are stored as they are.
						if (net.pelmera.usearch.ui.SettingsActivity.getAddAddressToAnswers() == true
								&& net.pelmera.usearch.UsearchApplication
										.getLastAddress() != null) {
							try {
								final Address lastAddress = net.pelmera.usearch.UsearchApplication
										.getLastAddress();
								Log.e("AnswersTaskFragment",
										"AnswersTaskFragment.AnswersTask.doInBackground: lastAddress.getLocality() => "
												+ lastAddress.getLocality()
												+ ", lastAddress.getAdminArea() => "
												+ lastAddress.getAdminArea()
												+ ", lastAddress.getCountryName() => "
												+ lastAddress.getCountryName());
								answer.setLocality(lastAddress.getLocality());
								answer.setAdminArea(lastAddress.getAdminArea());
								answer.setCountryName(lastAddress
										.getCountryName());
							} catch (Exception e) {
								Log.e("AnswersTaskFragment", e.getMessage(), e);
								net.pelmera.usearch.util.ErrorLogUtils
										.addErrorLog(
												"AnswersTaskFragment",
												"AnswersTaskFragment.AnswersTask.doInBackground",
												e);
							}
						}

						// save and fetch block, which is allowed only because this runs off the UI
						// thread. A ParseException from either ends the case and is returned as
						// the error.
						answer.save();

						question.fetch();

						mResult = question;
					}
				} catch (ParseException e) {
					return e;
				} catch (Exception e) {
					return e;
				}

				break;
			case TOGGLE_PLUS_RATING:
				mResult = null;

				try {
					final HashMap<String, Object> params = new HashMap<String, Object>();

					// The cloud function receives the answer id under the key "answerId".
					params.put("answerId", mAnswerId);

					mResult = ParseCloud.callFunction("togglePlusRating",
							params);

					// If the cloud function returns something other than an Answer, or null, the
					// cast or toString throws. That exception is caught below and returned, while
					// mResult keeps the raw value.
					final Answer result = (Answer) mResult;

					Log.e("AnswersTaskFragment",
							"AnswersTaskFragment.AnswersTask.doInBackground.togglePlusRating: result => "
									+ result.toString());
				} catch (ParseException e) {
					return e;
				} catch (Exception e) {
					return e;
				}

				break;
			case TOGGLE_MINUS_RATING:
				mResult = null;

				try {
					final HashMap<String, Object> params = new HashMap<String, Object>();

					params.put("answerId", mAnswerId);

					// Mirrors TOGGLE_PLUS_RATING, calling the minus function with the same
					// parameter.
					mResult = ParseCloud.callFunction("toggleMinusRating",
							params);

					final Answer result = (Answer) mResult;

					Log.e("AnswersTaskFragment",
							"AnswersTaskFragment.AnswersTask.doInBackground.toggleMinusRating: result => "
									+ result.toString());
				} catch (ParseException e) {
					return e;
				} catch (Exception e) {
					return e;
				}

				break;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Exception error) {
			if (mCallbacks != null) {
				for (int i = 0; i < mCallbacks.size(); i++) {
					AnswersTaskCallbacks c = mCallbacks.get(i);
					c.onPostExecute(mTaskId, mDataIndex, mResult, error);
				}
			}
		}

		@Override
		protected void onCancelled(Exception error) {
			if (mCallbacks != null) {
				for (int i = 0; i < mCallbacks.size(); i++) {
					AnswersTaskCallbacks c = mCallbacks.get(i);
					c.onCancelled(mTaskId, mDataIndex, mResult, error);
				}
			}
		}
	}

	public AnswersTaskFragment() {
		super();
	}

	/**
	 * questionId and answerText are read only by ADD_ANSWER, and answerId only by the two toggle
	 * tasks.
	 */
	public static AnswersTaskFragment newInstance(byte taskId,
			int dataIndex, String questionId, String answerId, String answerText) {
		final AnswersTaskFragment frag = new AnswersTaskFragment();
		final Bundle args = new Bundle();

		args.putByte("taskId", taskId);
		args.putInt("dataIndex", dataIndex);
		args.putString("questionId", questionId);
		args.putString("answerId", answerId);
		args.putString("answerText", answerText);

		frag.setArguments(args);

		return frag;
	}

	/**
	 * Delegates to AsyncTask.cancel; mTask exists only after onCreate has run.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		return mTask.cancel(mayInterruptIfRunning);
	}

	/**
	 * Adds every fragment in the manager that implements the callbacks, so several listeners can
	 * be notified in list order.
	 */
	private void setAnswersTaskCallbacks(FragmentManager fragmentManager) {
		final List<Fragment> fragments = fragmentManager.getFragments();

		for (int i = 0; i < fragments.size(); i++) {
			Fragment fragment = fragments.get(i);

			if (fragment instanceof AnswersTaskCallbacks) {
				mCallbacks.add((AnswersTaskCallbacks) fragment);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A fresh list on each attach, so listeners from an activity that was destroyed are not
		// kept.
		mCallbacks = new ArrayList<AnswersTaskCallbacks>();

		if (activity instanceof AnswersTaskCallbacks) {
			mCallbacks.add((AnswersTaskCallbacks) activity);
		}

		// The cast requires the host to be a FragmentActivity.
		setAnswersTaskCallbacks(((FragmentActivity) activity)
				.getSupportFragmentManager());

		// Attaching fails if neither the activity nor any of its fragments implements the
		// callbacks.
		if (mCallbacks.isEmpty() == true) {
			throw new ClassCastException(
					activity.toString()
							+ " must implement AnswersTaskCallbacks or contain a fragment that does");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A retained instance skips onCreate when the activity is recreated, so the task is not
		// restarted and is not read from the arguments again.
		setRetainInstance(true);

		mTaskId = getArguments().getByte("taskId");
		mDataIndex = getArguments().getInt("dataIndex");
		mQuestionId = getArguments().getString("questionId");
		mAnswerId = getArguments().getString("answerId");
		mAnswerText = getArguments().getString("answerText");
		mResult = null;

		mTask = new AnswersTask();
		mTask.execute();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Drops references to the old activity and fragments until the next onAttach.
		mCallbacks = null;
	}
}
