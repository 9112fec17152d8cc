/*
 * Runs one background network job per fragment instance, picked by a task id in the arguments:
 * uploading a new question with its photo, asking the image search service for a token for an
 * image URL, turning that service's results into stored answers, or toggling a question's
 * subscription or flag through Parse cloud functions. A static factory fills the argument bundle,
 * and onCreate copies the keys that task needs into fields and starts the inner AsyncTask at once.
 * doInBackground switches on the id and stores its output in a shared result field. Errors are
 * returned instead of thrown, so listeners receive the result and the exception together. The
 * fragment is retained across configuration changes, and onAttach rebuilds the listener list from
 * the host activity and its fragments, so a running task reports to whatever is attached when it
 * finishes.
 */
package net.pelmera.usearch.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseUser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.pelmera.usearch.Answer;
import net.pelmera.usearch.Question;
import net.pelmera.usearch.R;
import net.pelmera.usearch.UsearchApplication;
import net.pelmera.usearch.camera2.ics.util.CameraUtil;
import net.pelmera.usearch.util.ErrorLogUtils;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Headless worker fragment with no view of its own; its state lives in fields that the background
 * thread and the UI thread both use.
 */
public class QuestionsTaskFragment extends Fragment {

    public static final String TAG = "QuestionsTaskFragment";

    /**
     * Both endpoints are built once, when the class loads, from the application's base URL. The
     * request endpoint takes a POST that returns a token; the response endpoint gets "/" plus that
     * token appended and is read with a GET.
     */
    public static final String SEARCH_REQUEST_ENDPOINT = UsearchApplication.getCamFindUrl() + "/image_requests";
    public static final String SEARCH_RESPONSE_ENDPOINT = UsearchApplication.getCamFindUrl() + "/image_responses";

    /**
     * Task ids that both onCreate and doInBackground switch on. An id outside this set reads no
     * arguments, does no work and reports a null result with a null exception.
     */
    public static final byte TASK_ADD_QUESTION = 0;
    public static final byte TASK_REQUEST_TOKEN = 1;
    public static final byte TASK_SEARCH_ANSWERS = 2;
    public static final byte TASK_TOGGLE_SUBSCRIBE = 3;
    public static final byte TASK_TOGGLE_FLAG = 4;

    public static final byte PROGRESS_ADDING_QUESTION = 0;
    public static final byte PROGRESS_REQUESTING_TOKEN = 1;
    public static final byte PROGRESS_SEARCHING_ANSWERS = 2;
    public static final byte PROGRESS_TOGGLING_SUBSCRIBE = 3;
    public static final byte PROGRESS_TOGGLING_FLAG = 4;

    /**
     * Listeners that are told about the task's lifecycle. The list is rebuilt in onAttach and set
     * to null in onDetach, so each callback loop checks for null first.
     */
    private List<QuestionsTaskCallbacks> mCallbacks;
    private QuestionsTask mTask;
    /**
     * Written on the background thread and read in onPostExecute or onCancelled. It holds the
     * saved Question for add and search, the token String for a token request, and the cloud
     * function's return value for the two toggles. It stays null when a step fails before it is
     * assigned.
     */
    private Object mResult;

    private byte mTaskId;

    /**
     * Filled only for the two toggle tasks and left at 0 for the others. It is handed back
     * unchanged in the callbacks so the caller can match the result to a row.
     */
    private int mDataIndex;

    private String mQuestionText;
    private String mQuestionCategory;
    private String mPhotoPath;
    private String mPhotoUrl;
    private int mPhotoOrientation;
    private boolean mPhotoIsMirror;

    /**
     * Language and country come already defaulted from the factory; onCreate joins them into
     * mLocale, which is sent with the token request.
     */
    private String mLanguage;
    private String mCountry;
    private Locale mLocale;

    private String mQuestionId;

    /**
     * Token from an earlier token request; it names the result resource that the answer search
     * downloads.
     */
    private String mSearchToken;

    /**
     * Subscription state before the toggle. True leads to leaving the question's push channel and
     * false to joining it.
     */
    private boolean mSubscribed;

    /**
     * Arguments for adding a question: the local photo file path, its orientation and mirror flag,
     * and the question's text and category.
     */
    public static QuestionsTaskFragment newInstance(byte taskId, String questionText, String questionCategory, String photoPath, int photoOrientation, boolean photoIsMirror) {
        QuestionsTaskFragment questionsTaskFragment = new QuestionsTaskFragment();
        Bundle args = new Bundle();
        args.putByte("taskId", taskId);
        args.putString("questionText", questionText);
        args.putString("questionCategory", questionCategory);
        args.putString("photoPath", photoPath);
        args.putInt("photoOrientation", photoOrientation);
        args.putBoolean("photoIsMirror", photoIsMirror);
        args.putString("location", "Shenyang");
        questionsTaskFragment.setArguments(args);
        return questionsTaskFragment;
    }

    /**
     * Arguments for a token request. A null or empty language becomes "en" and a null or empty
     * country becomes "CA", so onCreate always has two non-empty parts for the Locale; for example
     * a call with language "" and country null ends up as en_CA.
     */
    public static QuestionsTaskFragment newInstance(byte taskId, String photoUrl, String language, String country) {
        QuestionsTaskFragment questionsTaskFragment = new QuestionsTaskFragment();
        Bundle args = new Bundle();
        args.putByte("taskId", taskId);
        args.putString("photoUrl", photoUrl);
        args.putString("language", language == null || TextUtils.isEmpty(language) ? "en" : language);
        args.putString("country", country == null || TextUtils.isEmpty(country) ? "CA" : country);
        questionsTaskFragment.setArguments(args);
        return questionsTaskFragment;
    }

    /**
     * Arguments for fetching recognition results: the question the answers belong to and the token
     * that names the results.
     */
    public static QuestionsTaskFragment newInstance(byte taskId, String questionId, String searchToken) {
        QuestionsTaskFragment questionsTaskFragment = new QuestionsTaskFragment();
        Bundle args = new Bundle();
        args.putByte("taskId", taskId);
        args.putString("questionId", questionId);
        args.putString("searchToken", searchToken);
        questionsTaskFragment.setArguments(args);
        return questionsTaskFragment;
    }

    /**
     * Arguments for toggling a subscription; the row index is carried through only so it can be
     * returned to the listeners.
     */
    public static QuestionsTaskFragment newInstance(byte taskId, int dataIndex, String questionId, boolean subscribed) {
        QuestionsTaskFragment questionsTaskFragment = new QuestionsTaskFragment();
        Bundle args = new Bundle();
        args.putByte("taskId", taskId);
        args.putInt("dataIndex", dataIndex);
        args.putString("questionId", questionId);
        args.putBoolean("subscribed", subscribed);
        questionsTaskFragment.setArguments(args);
        return questionsTaskFragment;
    }

    /**
     * Arguments for toggling a flag, with the same row index pass-through as the subscribe task.
     */
    public static QuestionsTaskFragment newInstance(byte taskId, int dataIndex, String questionId) {
        QuestionsTaskFragment questionsTaskFragment = new QuestionsTaskFragment();
        Bundle args = new Bundle();
        args.putByte("taskId", taskId);
        args.putInt("dataIndex", dataIndex);
        args.putString("questionId", questionId);
        questionsTaskFragment.setArguments(args);
        return questionsTaskFragment;
    }

    /**
     * Passes straight to the running AsyncTask, so it only works after onCreate has created mTask.
     * Once cancelled, the listeners get onCancelled instead of onPostExecute.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return mTask.cancel(mayInterruptIfRunning);
    }

    /**
     * Generic types are no input, Byte progress values and an Exception as the outcome. A null
     * outcome means success, and the real payload travels through mResult.
     */
    private class QuestionsTask extends AsyncTask<Void, Byte, Exception> {

        @Override
        protected Exception doInBackground(Void... voids) {
            // Cleared first so a failing task never hands back a result left over from an earlier
            // run.
            mResult = null;
            switch (mTaskId) {
                case TASK_ADD_QUESTION:
                    try {
                        ParseUser parseUser = ParseUser.getCurrentUser();
                        if (parseUser != null) {
                            // The sample size begins at 1, which keeps full resolution, and grows
                            // only when the photo is larger than the configured limit.
                            int sampleSize = 1;
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            // A bounds-only decode fills outWidth and outHeight without allocating
                            // pixels. A zero width or height is taken as an unusable file, and the
                            // task returns the "Bad size" exception.
                            opts.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(mPhotoPath, opts);
                            int decodedWidth = opts.outWidth;
                            int decodedHeight = opts.outHeight;
                            if (decodedWidth != 0 && decodedHeight != 0) {
                                int[] photoSize = SettingsActivity.getPhotoSize();
                                int decodeWidth = photoSize[0];
                                int decodeHeight = photoSize[1];
                                // Each ratio is the source dimension over the limit, rounded, and
                                // the larger one is used. If the limit were 1280x960, a 4000x3000
                                // photo would give round(3.125)=3 for both sides, so sampleSize is
                                // 3.
                                if (decodedWidth > decodeWidth || decodedHeight > decodeHeight) {
                                    int heightRatio = Math.round((float)decodedHeight / (float)decodeHeight);
                                    int widthRatio = Math.round((float)decodedWidth / (float)decodeWidth);
                                    sampleSize = Math.max(heightRatio, widthRatio);
                                    Log.e(TAG, "QuestionsTaskFragment.QuestionsTask.doInBackground.TASK_ADD_QUESTION(): "
                                            + "decodedWidth => " + decodedWidth + ", SettingsActivity.decodeWidth() => " + decodeWidth + ", widthRatio => " + widthRatio
                                            + ", decodedHeight => " + decodedHeight + ", SettingsActivity.decodeHeight() => " + decodeHeight + ", heightRatio => " + heightRatio
                                            + ", sampleSize => " + sampleSize);
                                }

                                Bitmap bitmap = CameraUtil.downSample(mPhotoPath, sampleSize);
                                Log.e(TAG, "QuestionsTaskFragment.QuestionsTask.doInBackground.TASK_ADD_QUESTION(): "
                                        + "bitmap.getWidth() => " + bitmap.getWidth() + ", bitmap.getHeight() => " + bitmap.getHeight());
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                // Compresses to JPEG at quality 70 in memory, and those bytes
                                // become the uploaded file.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);
                                byte[] data = byteArrayOutputStream.toByteArray();
                                byteArrayOutputStream.close();

                                final ParseFile photoFile = new ParseFile("uSearch.jpg", data, "image/jpeg");
                                // The file is saved synchronously before the question so that
                                // getUrl below returns its stored URL and the question can point
                                // to it.
                                photoFile.save();

                                // A new question starts unanswered, with every answer and rating
                                // counter at zero.
                                final Question question = new Question();
                                question.setText(mQuestionText);
                                question.setAnswered(false);
                                question.setAnswerCount(0);
                                question.setPlusRatingCount(0);
                                question.setMinusRatingCount(0);
                                question.setCategory(mQuestionCategory);
                                question.setImage(photoFile);
                                question.setImageUrl(photoFile.getUrl());
                                question.setImageOrientation(mPhotoOrientation);
                                question.setImageIsMirror(mPhotoIsMirror);
                                question.setUserUUID(parseUser.getUsername());

                                // Location is added only when the setting allows it and a last
                                // location exists. Any failure here is logged and swallowed, so
                                // the question is still saved without it.
                                if (SettingsActivity.getAddLocationToQuestions() && UsearchApplication.getLastLocation() != null) {
                                    try {
                                        Location lastLocation = new Location(UsearchApplication.getLastLocation());
                                        ParseGeoPoint parseGeoPoint = new ParseGeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());
                                        Log.e(TAG, "QuestionsTaskFragment.QuestionsTask.doInBackground.TASK_ADD_QUESTION(): "
                                                        + "lastLocation.getLatitude() => " + String.valueOf(lastLocation.getLatitude())
                                                        + ", lastLocation.getLongitude() => " + String.valueOf(lastLocation.getLongitude())
                                        );
                                        question.setLocation(parseGeoPoint);
                                    } catch (Exception ex) {
                                        Log.e(TAG, ex.getMessage(), ex);
                                        ErrorLogUtils.addErrorLog(TAG, "QuestionsTaskFragment.QuestionsTask.doInBackground.TASK_ADD_QUESTION()", ex);
                                    }
                                }

                                // The address fields follow the same rule: used only if enabled
                                // and present, and a failure leaves them unset without stopping
                                // the save.
                                if (SettingsActivity.getAddAddressToQuestions() && UsearchApplication.getLastAddress() != null) {
                                    try {
                                        Address lastAddress = UsearchApplication.getLastAddress();
                                        Log.e(TAG, "QuestionsTaskFragment.QuestionsTask.doInBackground.TASK_ADD_QUESTION(): "
                                                + "lastAddress.getLocality() => " + lastAddress.getLocality() + ", lastAddress.getAdminArea() => " + lastAddress.getAdminArea()
                                                + ", lastAddress.getCountryName() => " + lastAddress.getCountryName());
                                        question.setLocality(lastAddress.getLocality());
                                        question.setAdminArea(lastAddress.getAdminArea());
                                        question.setCountryName(lastAddress.getCountryName());
                                    } catch (Exception ex) {
                                        Log.e(TAG, ex.getMessage(), ex);
                                        ErrorLogUtils.addErrorLog(TAG, "QuestionsTaskFragment.QuestionsTask.doInBackground.TASK_ADD_QUESTION()", ex);
                                    }
                                }

                                // Blocking save. The saved question becomes the result only when
                                // it succeeds; a ParseException goes to the catch below and the
                                // result stays null.
                                question.save();
                                mResult = question;
                            } else {
                                return new Exception("Bad size in question photo!");
                            }
                        } else {
                            return new Exception("Parse user not found!");
                        }
                    } catch (ParseException ex) {
                        return ex;
                    } catch (Exception ex) {
                        return ex;
                    }
                    return null;
                // Sends a form-encoded POST with the locale and the remote image URL. With
                // Locale("en","CA") the body reads
                // "image_request[locale]=en_CA&image_request[remote_image_url]=" followed by the
                // photo URL as given.
                case TASK_REQUEST_TOKEN: {
                    HttpURLConnection httpURLConnection = null;
                    OutputStream os = null;
                    InputStream is = null;
                    ByteArrayOutputStream baos = null;
                    try {
                        URL url = new URL(SEARCH_REQUEST_ENDPOINT);
                        httpURLConnection = (HttpURLConnection)url.openConnection();
                        httpURLConnection.setDoOutput(true);
                        // A chunk length of 0 selects the default chunk size, so the body is
                        // streamed without a Content-Length header.
                        httpURLConnection.setChunkedStreamingMode(0);
                        httpURLConnection.setRequestMethod("POST");
                        httpURLConnection.setRequestProperty("X-Mashape-Key", UsearchApplication.getMashapeAuthKey());
                        httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        httpURLConnection.setRequestProperty("Accept", "application/json");
                        StringBuffer postData = new StringBuffer();
                        postData.append("image_request[locale]=").append(mLocale.toString()).append("&");
                        postData.append("image_request[remote_image_url]=").append(mPhotoUrl);
                        os = new BufferedOutputStream(httpURLConnection.getOutputStream());
                        os.write(postData.toString().getBytes());
                        // Closing sends the body. The stream is nulled at once so the finally
                        // block does not close it a second time.
                        os.close();
                        os = null;
                        // Only HTTP 200 counts as success; any other code turns the server's
                        // response message into the returned exception.
                        if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            // read response
                            is = new BufferedInputStream(httpURLConnection.getInputStream());
                            byte[] buf = new byte[1024];
                            baos = new ByteArrayOutputStream(1024);
                            int bis;
                            // Copies the response in 1024-byte pieces until read reports end of
                            // stream.
                            while ((bis = is.read(buf, 0, buf.length)) > 0) {
                                baos.write(buf, 0, bis);
                            }
                            is.close();
                            is = null;
                            // The bytes become text using the platform's default charset.
                            final String json = baos.toString();
                            baos.close();
                            baos = null;
                            Log.e(TAG, "QuestionsTaskFragment.QuestionsTask.doInBackground.TASK_REQUEST_TOKEN(): json => " + json);
                            final JSONTokener jsonTokener = new JSONTokener(json);
                            // The first JSON value must be an object. Any other value makes the
                            // cast throw, and a missing "token" key makes getString throw; both
                            // reach the generic catch and are returned as the task's exception.
                            final JSONObject jsonObject = (JSONObject)jsonTokener.nextValue();
                            if (jsonObject != null && jsonObject != JSONObject.NULL) {
                                final String token = jsonObject.getString("token");
                                mResult = token;
                                Log.e(TAG, "QuestionsTaskFragment.QuestionsTask.doInBackground.TASK_REQUEST_TOKEN(): token => " + token);
                            } else {
                                return new Exception("Could not read camFind token");
                            }
                        } else {
                            Log.e(TAG, "QuestionsTaskFragment.QuestionsTask.doInBackground.TASK_REQUEST_TOKEN(): "
                                    + "requestConn.getResponseCode() => " + httpURLConnection.getResponseCode() + ", requestConn.getResponseMessage() => " + httpURLConnection.getResponseMessage());
                            return new Exception(httpURLConnection.getResponseMessage());
                        }
                    } catch (MalformedURLException ex) {
                        return ex;
                    } catch (IOException ex) {
                        return ex;
                    } catch (Exception ex) {
                        return ex;
                    } finally {
                        // Closes whatever the main path left open, ignoring close errors, and
                        // always disconnects, whether the task succeeded or failed.
                        if (os != null) {
                            try {
                                os.close();
                            } catch (Exception ex1) {
                            }
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception ex1) {
                            }
                        }
                        if (baos != null) {
                            try {
                                baos.close();
                            } catch (Exception ex1) {
                            }
                        }
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                        }
                    }
                    return null;
                }
                // Downloads the results stored under the token and saves one Answer for each
                // completed result. With token "abc", the GET goes to the response endpoint
                // followed by "/abc".
                case TASK_SEARCH_ANSWERS:
                    try {
                        ParseUser parseUser = ParseUser.getCurrentUser();
                        if (parseUser != null) {
                            HttpURLConnection httpURLConnection = null;
                            InputStream is = null;
                            ByteArrayOutputStream baos = null;
                            try {
                                StringBuffer sb = new StringBuffer();
                                sb.append(SEARCH_RESPONSE_ENDPOINT).append("/").append(mSearchToken);
                                URL url = new URL(sb.toString());
                                httpURLConnection = (HttpURLConnection)url.openConnection();
                                httpURLConnection.setRequestProperty("X-Mashape-Key", UsearchApplication.getMashapeAuthKey());
                                httpURLConnection.setRequestProperty("Accept", "application/json");
                                // read response
                                is = new BufferedInputStream(httpURLConnection.getInputStream());
                                byte[] buf = new byte[1024];
                                baos = new ByteArrayOutputStream(1024);
                                int bis;
                                while ((bis = is.read(buf, 0, buf.length)) > 0) {
                                    baos.write(buf, 0, bis);
                                }
                                is.close();
                                is = null;
                                final String json = baos.toString();
                                baos.close();
                                baos = null;
                                Log.e(TAG, "QuestionsTaskFragment.QuestionsTask.doInBackground.TASK_SEARCH_ANSWERS(): json => " + json);
                                // Cancellation is checked only once, after the download. A
                                // cancelled task saves nothing and leaves the result null.
                                if (!isCancelled()) {
                                    int answerCount = 0;
                                    String answerText = null;
                                    // A reference that holds only the id, with no fetch. It is
                                    // enough to link the answers and to send the counter update
                                    // below.
                                    final Question question = ParseObject.createWithoutData(Question.class, mQuestionId);
                                    // The response may hold several JSON values in a row, so the
                                    // tokenizer reads them until none remain. Each one must be an
                                    // object, or the cast throws.
                                    final JSONTokener jsonTokener = new JSONTokener(json.trim());
                                    while (jsonTokener.more()) {
                                        final JSONObject jsonObject = (JSONObject)jsonTokener.nextValue();
                                        if (jsonObject != null && jsonObject != JSONObject.NULL) {
                                            String status = jsonObject.getString("status");
                                            // Results that are not yet "completed" are only logged
                                            // and do not create an answer.
                                            if (!status.equalsIgnoreCase("completed")) {
                                                Log.e(TAG, "QuestionsTaskFragment.QuestionsTask.doInBackground.TASK_SEARCH_ANSWERS(): status => " + status);
                                            } else if (status.equalsIgnoreCase("completed")) {
                                                answerCount++;
                                                String name = jsonObject.getString("name");
                                                // The first completed name becomes the question's
                                                // summary answer. For completed "mug" then "cup",
                                                // answerCount is 2, answerText is "mug", and two
                                                // Answer objects are saved.
                                                if (answerCount == 1) answerText = name;
                                                Log.e(TAG, "QuestionsTaskFragment.QuestionsTask.doInBackground.TASK_SEARCH_ANSWERS(): "
                                                        + "status => " + status + ", name => " + name + ", answerText => " + (answerText == null ? "(null)" : answerText));
                                                // Each answer is saved synchronously inside the
                                                // loop. If a later save throws, the answers already
                                                // saved remain, but the question's counters are not
                                                // updated.
                                                final Answer answer = new Answer();
                                                answer.setComment(name);
                                                answer.setIsCamfind(true);
                                                answer.setMinusRating(0);
                                                answer.setPlusRating(0);
                                                answer.setQuestion(question);
                                                answer.setUserUUID(parseUser.getUsername());

                                                // Same optional location and address rules as for
                                                // questions, using the answer settings; a failure
                                                // only skips these fields.
                                                if (SettingsActivity.getAddLocationToAnswers() && UsearchApplication.getLastLocation() != null) {
                                                    try {
                                                        Location lastLocation = new Location(UsearchApplication.getLastLocation());
                                                        ParseGeoPoint parseGeoPoint = new ParseGeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());
                                                        Log.e(TAG, "QuestionsTaskFragment.QuestionsTask.doInBackground.TASK_SEARCH_ANSWERS(): "
                                                                        + "lastLocation.getLatitude() => " + String.valueOf(lastLocation.getLatitude())
                                                                        + ", lastLocation.getLongitude() => " + String.valueOf(lastLocation.getLongitude())
                                                        );
                                                        answer.setLocation(parseGeoPoint);
                                                    } catch (Exception ex) {
                                                        Log.e(TAG, ex.getMessage(), ex);
                                                        ErrorLogUtils.addErrorLog(TAG, "QuestionsTaskFragment.QuestionsTask.doInBackground.TASK_SEARCH_ANSWERS()", ex);
                                                    }
                                                }

                                                if (SettingsActivity.getAddAddressToAnswers() && UsearchApplication.getLastAddress() != null) {
                                                    try {
                                                        Address lastAddress = UsearchApplication.getLastAddress();
                                                        Log.e(TAG, "QuestionsTaskFragment.QuestionsTask.doInBackground.TASK_SEARCH_ANSWERS(): "
                                                                + "lastAddress.getLocality() => " + lastAddress.getLocality() + ", lastAddress.getAdminArea() => " + lastAddress.getAdminArea()
                                                                + ", lastAddress.getCountryName() => " + lastAddress.getCountryName());
                                                        answer.setLocality(lastAddress.getLocality());
                                                        answer.setAdminArea(lastAddress.getAdminArea());
                                                        answer.setCountryName(lastAddress.getCountryName());
                                                    } catch (Exception ex) {
                                                        Log.e(TAG, ex.getMessage(), ex);
                                                        ErrorLogUtils.addErrorLog(TAG, "QuestionsTaskFragment.QuestionsTask.doInBackground.TASK_SEARCH_ANSWERS()", ex);
                                                    }
                                                }

                                                answer.save();
                                            }
                                        }
                                    }
                                    // The question is updated only when at least one answer was
                                    // stored. The server counter is incremented, then saved and
                                    // fetched again so the returned object carries the server's
                                    // values. With no answers the result is the id-only reference.
                                    if (answerCount > 0) {
                                        question.incrementCamFindCount(answerCount);
                                        question.setCamFindAnswer(answerText);
                                        question.save();
                                        question.fetch();
                                    }
                                    mResult = question;
                                    Log.e(TAG, "QuestionsTaskFragment.QuestionsTask.doInBackground.TASK_SEARCH_ANSWERS(): answerCount => " + answerCount + ", answerText => " + (answerText == null ? "(null)" : answerText));
                                }
                            } catch (MalformedURLException ex) {
                                return ex;
                            } catch (IOException ex) {
                                return ex;
                            } catch (ParseException ex) {
                                return ex;
                            } catch (Exception ex) {
                                return ex;
                            } finally {
                                if (is != null) {
                                    try {
                                        is.close();
                                    } catch (Exception ex) {
                                    }
                                }
                                if (baos != null) {
                                    try {
                                        baos.close();
                                    } catch (Exception ex) {
                                    }
                                }
                                if (httpURLConnection != null) {
                                    httpURLConnection.disconnect();
                                }
                            }
                        } else {
                            // Without a logged-in Parse user no request is made.
                            return new Exception("Parse user not found!");
                        }
                    } catch (Exception ex) {
                        return ex;
                    }
                    return null;
                // The cloud function toggles the state on the server and its return value is cast
                // to Question. The push channel is "q" plus that question's id, so id "abc123"
                // gives channel "qabc123".
                case TASK_TOGGLE_SUBSCRIBE:
                    mResult = null;
                    try {
                        final HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("questionId", mQuestionId);
                        mResult = ParseCloud.callFunction("toggleSubscribe", params);
                        Log.e(TAG, "QuestionsTaskFragment.QuestionsTask.doInBackground.toggleSubscribe: result => " + ((Question)mResult).toString());
                        if (mSubscribed) {
                            // The channel change runs in the background and is not awaited, so a
                            // null exception here covers only the cloud call, not the subscription
                            // change.
                            ParsePush.unsubscribeInBackground(new StringBuffer().append("q").append(((Question)mResult).getObjectId()).toString());
                        } else {
                            ParsePush.subscribeInBackground(new StringBuffer().append("q").append(((Question)mResult).getObjectId()).toString());
                        }
                    } catch (ParseException ex) {
                        return ex;
                    } catch (Exception ex) {
                        return ex;
                    }
                    return null;
                case TASK_TOGGLE_FLAG:
                    mResult = null;
                    try {
                        final HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("questionId", mQuestionId);
                        // Same cloud-call pattern as subscribe, with no follow-up push change.
                        mResult = ParseCloud.callFunction("toggleFlag", params);
                        Log.e(TAG, "QuestionsTaskFragment.QuestionsTask.doInBackground.toggleFlag: result => " + ((Question)mResult).toString());
                    } catch (ParseException ex) {
                        return ex;
                    } catch (Exception ex) {
                        return ex;
                    }
                    return null;
            }//switch
            return null;
        }

        /**
         * Runs on the UI thread before the background work. Because execute is called from
         * onCreate, which follows onAttach, the listeners are the ones collected in onAttach.
         */
        @Override
        protected void onPreExecute() {
            if (mCallbacks != null) {
                for (int idx = 0; idx < mCallbacks.size(); idx++) {
                    QuestionsTaskCallbacks cb = mCallbacks.get(idx);
                    cb.onPreExecute(mTaskId);
                }
            }
        }

        /**
         * Hands each listener the task id, row index, result and exception, where a null exception
         * means success. If the fragment is detached at that moment the list is null and the
         * outcome is not delivered.
         */
        @Override
        protected void onPostExecute(Exception ex) {
            if (mCallbacks != null) {
                for (int idx = 0; idx < mCallbacks.size(); idx++) {
                    QuestionsTaskCallbacks cb = mCallbacks.get(idx);
                    cb.onPostExecute(mTaskId, mDataIndex, mResult, ex);
                }
            }
        }

        /**
         * Called instead of onPostExecute after cancel. It receives whatever doInBackground
         * returned, together with the current result, which may be null.
         */
        @Override
        protected void onCancelled(Exception ex) {
            if (mCallbacks != null) {
                for (int idx = 0; idx < mCallbacks.size(); idx++) {
                    QuestionsTaskCallbacks cb = mCallbacks.get(idx);
                    cb.onCancelled(mTaskId, mDataIndex, mResult, ex);
                }
            }
        }
    }

    /**
     * Contract for hosts and sibling fragments that want this task's lifecycle events; each call
     * carries the task id so one listener can tell several tasks apart.
     */
    public static interface QuestionsTaskCallbacks {

        public void onPreExecute(byte taskId);

        public void onProgressUpdate(byte taskId, Byte... progress);

        public void onCancelled(byte taskId, int dataIndex, Object result, Exception ex);

        public void onPostExecute(byte taskId, int dataIndex, Object result, Exception ex);

    }

    /**
     * Adds every fragment in the manager that implements the callbacks. Null entries in the list
     * fail the instanceof test and are skipped.
     */
    private void setQuestionsTaskCallbacks(FragmentManager fm) {
        List<Fragment> fragments = fm.getFragments();
        for (int idx = 0; idx < fragments.size(); idx++) {
            Fragment f = fragments.get(idx);
            if (f instanceof QuestionsTaskCallbacks) {
                mCallbacks.add((QuestionsTaskCallbacks)f);
            }
        }
    }

    /**
     * Builds a new list on every attach, so listeners from a previous activity are not kept. The
     * activity is added first and fragments after it. The host must be a FragmentActivity for the
     * cast, and attaching fails with ClassCastException when nothing implements the callbacks.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = new ArrayList<QuestionsTaskCallbacks>();
        // add the activity if it implements QuestionsTaskCallbacks
        if (activity instanceof QuestionsTaskCallbacks) {
            mCallbacks.add((QuestionsTaskCallbacks)activity);
        }
        // check for fragment that implements QuestionsTaskCallbacks
        setQuestionsTaskCallbacks(((FragmentActivity)activity).getSupportFragmentManager());
        if (mCallbacks.isEmpty()) {
            throw new ClassCastException(activity.toString() + " must implement QuestionsTaskCallbacks or contain a fragment that does");
        }
    }

    /**
     * Because the instance is retained, onCreate runs once per fragment, so a configuration change
     * does not restart the network work; it only reattaches listeners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Only the argument keys that belong to the chosen task are read, and the fields for other
        // tasks keep their defaults.
        mTaskId = getArguments().getByte("taskId");
        switch (mTaskId) {
            case TASK_ADD_QUESTION:
                mQuestionText = getArguments().getString("questionText");
                mQuestionCategory = getArguments().getString("questionCategory");
                mPhotoPath = getArguments().getString("photoPath");
                mPhotoOrientation = getArguments().getInt("photoOrientation");
                mPhotoIsMirror = getArguments().getBoolean("photoIsMirror");
                break;
            case TASK_REQUEST_TOKEN:
                mPhotoUrl = getArguments().getString("photoUrl");
                mLanguage = getArguments().getString("language");
                mCountry = getArguments().getString("country");
                // Both parts are non-empty because of the factory defaults.
                mLocale = new Locale(mLanguage, mCountry);
                break;
            case TASK_SEARCH_ANSWERS:
                mQuestionId = getArguments().getString("questionId");
                mSearchToken = getArguments().getString("searchToken");
                break;
            case TASK_TOGGLE_SUBSCRIBE:
                mDataIndex = getArguments().getInt("dataIndex");
                mQuestionId = getArguments().getString("questionId");
                mSubscribed = getArguments().getBoolean("subscribed");
                break;
            case TASK_TOGGLE_FLAG:
                mDataIndex = getArguments().getInt("dataIndex");
                mQuestionId = getArguments().getString("questionId");
                break;
        }//switch
        mResult = null;
        // The task starts at once, so adding this fragment is what launches the work.
        mTask = new QuestionsTask();
        mTask.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so callbacks that arrive before the next attach do not reach a destroyed
        // activity.
        mCallbacks = null;
    }

    /**
     * Sets the text of the shown dialog tagged "ProgressDialogFragment". A null or empty message,
     * or no such dialog, changes nothing. It needs an attached activity and a dialog that has been
     * created.
     */
    public void updateProgressDialog(String message) {
        if (!TextUtils.isEmpty(message)) {
            ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment)getActivity().getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment");
            if (progressDialogFragment != null) {
                final TextView tt = (TextView)progressDialogFragment.getDialog().findViewById(R.id.text1);
                tt.setText(message);
                tt.invalidate();
            }
        }
    }
}
