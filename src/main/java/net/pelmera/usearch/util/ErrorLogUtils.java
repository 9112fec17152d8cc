/*
 * Records diagnostic errors as ErrorLog objects saved through Parse, and turns Parse error codes
 * into localized messages for users. Every addErrorLog overload first checks the user's
 * send-debug-info setting. It then fills the same device fields (installation id, manufacturer,
 * model, product, brand, SDK level) plus the caller's tag and source, adds whatever error detail
 * its arguments carry, and queues the object with saveEventually. The overload taking a general
 * Exception routes ParseException instances to the ParseException overload so their numeric code
 * is kept. The two getFriendlyMessage methods are independent lookups from a ParseException code
 * to a long or short string resource, returning null for codes they don't list.
 */
package net.pelmera.usearch.util;

import android.content.Context;
import android.util.Log;

import com.parse.ParseException;

import net.pelmera.usearch.ErrorLog;
import net.pelmera.usearch.R;
import net.pelmera.usearch.UsearchApplication;
import net.pelmera.usearch.ui.SettingsActivity;

/**
 * All members are static and nothing is cached between calls, so each logging call builds and
 * queues its own record.
 */
public class ErrorLogUtils {
	
	/**
	 * Tag for Android log output when building or queuing an ErrorLog fails; the failure is
	 * written there instead of being thrown to the caller.
	 */
	public static final String TAG = "ErrorLogUtils";

	/**
	 * Logs a Parse failure with its numeric code, message and full stack trace; it is called
	 * directly or through the Exception overload. With e null the record still carries device
	 * data, tag and source, but code, message and stack trace are left unset.
	 */
	public static void addErrorLog(String errorTag, String errorSource, ParseException e) {
		// When the user has turned off sending debug info the call does nothing: no object is
		// created and nothing is written to the Android log.
		if ( SettingsActivity.getSendDebugInfo() ) {
			try {
				// A new record per call, so concurrent calls share no state here.
				ErrorLog errorLog = new ErrorLog();
				// The installation id ties the record to this app install.
				errorLog.setInstallationId(UsearchApplication.getInstallationId());
				errorLog.setManufacturer(android.os.Build.MANUFACTURER);
				errorLog.setModel(android.os.Build.MODEL);
				errorLog.setProduct(android.os.Build.PRODUCT);
				errorLog.setBrand(android.os.Build.BRAND);
				// SDK_INT is the platform API level, an integer such as 21, stored as the version
				// code.
				errorLog.setVersionCode(android.os.Build.VERSION.SDK_INT);
				errorLog.setErrorTag(errorTag);
				// Tag and source go to the setters without any check, so null values reach the
				// ErrorLog as passed.
				errorLog.setErrorSource(errorSource);
				if ( e != null ) {
					// getCode gives the same int code that getFriendlyMessage and
					// getFriendlyMessageShort map to a message.
					errorLog.setErrorCode(e.getCode());
					errorLog.setErrorMessage(e.getMessage());
					// Log.getStackTraceString renders the exception and its causes as text in the
					// form logcat prints.
					errorLog.setStackTrace(Log.getStackTraceString(e));
				}
				// saveEventually queues the save in Parse's local store and sends it once the
				// server is reachable, so this returns without waiting for the network.
				errorLog.saveEventually();
			}
		    catch (Exception ex ) {
		    	// Any failure while building or queuing the record is caught and written to the
		    	// Android log, so logging an error never throws into the caller's own error
		    	// handling.
		    	Log.e(TAG, ex.getMessage(), ex);
		    }
		}
	}

	/**
	 * Entry point for arbitrary exceptions. A ParseException is delegated so its code is recorded;
	 * any other exception, or null (instanceof is false for null), is handled here without a code.
	 */
	public static void addErrorLog(String errorTag, String errorSource, Exception e) {
		if ( e instanceof ParseException ) {
			addErrorLog(errorTag, errorSource, (ParseException) e);
		} else if ( SettingsActivity.getSendDebugInfo() ) {
			try {
				ErrorLog errorLog = new ErrorLog();
				errorLog.setInstallationId(UsearchApplication.getInstallationId());
				errorLog.setManufacturer(android.os.Build.MANUFACTURER);
				errorLog.setModel(android.os.Build.MODEL);
				errorLog.setProduct(android.os.Build.PRODUCT);
				errorLog.setBrand(android.os.Build.BRAND);
				errorLog.setVersionCode(android.os.Build.VERSION.SDK_INT);
				errorLog.setErrorTag(errorTag);
				errorLog.setErrorSource(errorSource);
				// Only message and stack trace are recorded; a plain Exception carries no Parse
				// code, so that field stays unset.
				if ( e != null ) {
					errorLog.setErrorMessage(e.getMessage());
					errorLog.setStackTrace(Log.getStackTraceString(e));
				}
				errorLog.saveEventually();
			}
		    catch (Exception ex ) {
		    	Log.e(TAG, ex.getMessage(), ex);
		    }
		}
	}

	/**
	 * Logs a free-form message with no exception, for example one line of captured logcat output
	 * sent by LogsTask; code and stack trace stay unset.
	 */
	public static void addErrorLog(String errorTag, String errorSource, String errorMessage) {
		if ( SettingsActivity.getSendDebugInfo() ) {
			try {
				ErrorLog errorLog = new ErrorLog();
				errorLog.setInstallationId(UsearchApplication.getInstallationId());
				errorLog.setManufacturer(android.os.Build.MANUFACTURER);
				errorLog.setModel(android.os.Build.MODEL);
				errorLog.setProduct(android.os.Build.PRODUCT);
				errorLog.setBrand(android.os.Build.BRAND);
				errorLog.setVersionCode(android.os.Build.VERSION.SDK_INT);
				errorLog.setErrorTag(errorTag);
				errorLog.setErrorSource(errorSource);
				errorLog.setErrorMessage(errorMessage);
				errorLog.saveEventually();
			}
		    catch (Exception ex ) {
		    	Log.e(TAG, ex.getMessage(), ex);
		    }
		}
	}

	/**
	 * For errors reported as a code and message without a Throwable; the code is taken as a Number
	 * and passed to setErrorCode as given.
	 */
	public static void addErrorLog(String errorTag, String errorSource, Number errorCode, String errorMessage) {
		if ( SettingsActivity.getSendDebugInfo() ) {
			try {
				ErrorLog errorLog = new ErrorLog();
				errorLog.setInstallationId(UsearchApplication.getInstallationId());
				errorLog.setManufacturer(android.os.Build.MANUFACTURER);
				errorLog.setModel(android.os.Build.MODEL);
				errorLog.setProduct(android.os.Build.PRODUCT);
				errorLog.setBrand(android.os.Build.BRAND);
				errorLog.setVersionCode(android.os.Build.VERSION.SDK_INT);
				errorLog.setErrorTag(errorTag);
				errorLog.setErrorSource(errorSource);
				errorLog.setErrorCode(errorCode);
				errorLog.setErrorMessage(errorMessage);
				errorLog.saveEventually();
			}
		    catch (Exception ex ) {
		    	Log.e(TAG, ex.getMessage(), ex);
		    }
		}
	}

	/**
	 * Fullest variant: the caller supplies code, message and an already formatted stack trace
	 * string, which is stored as given without going through Log.getStackTraceString.
	 */
	public static void addErrorLog(String errorTag, String errorSource, Number errorCode, String errorMessage, String stackTrace) {
		if ( SettingsActivity.getSendDebugInfo() ) {
			try {
				ErrorLog errorLog = new ErrorLog();
				errorLog.setInstallationId(UsearchApplication.getInstallationId());
				errorLog.setManufacturer(android.os.Build.MANUFACTURER);
				errorLog.setModel(android.os.Build.MODEL);
				errorLog.setProduct(android.os.Build.PRODUCT);
				errorLog.setBrand(android.os.Build.BRAND);
				errorLog.setVersionCode(android.os.Build.VERSION.SDK_INT);
				errorLog.setErrorTag(errorTag);
				errorLog.setErrorSource(errorSource);
				errorLog.setErrorCode(errorCode);
				errorLog.setErrorMessage(errorMessage);
				errorLog.setStackTrace(stackTrace);
				errorLog.saveEventually();
			}
		    catch (Exception ex ) {
		    	Log.e(TAG, ex.getMessage(), ex);
		    }
		}
	}
	
    /**
     * Maps a ParseException error code to the long user-facing message from the app's string
     * resources, resolved by the given context for its current locale. Codes with no case fall to
     * default and the method returns null, so callers must handle null before showing the result.
     */
    public static String getFriendlyMessage(Context context, int code) {
    	// Starts as null so that the default branch returns null.
    	String result = null;
    	// Each case reads one string resource, for example CONNECTION_FAILED selects
    	// parse_exception_connection_failed. The cases match those in getFriendlyMessageShort, so
    	// a new code needs an entry in both switches and a resource for each.
    	switch (code) {
		case ParseException.OTHER_CAUSE:
			result = context.getString(R.string.parse_exception_other_cause);
			break;
		case ParseException.INTERNAL_SERVER_ERROR:
			result = context.getString(R.string.parse_exception_internal_server_error);
			break;
		case ParseException.CONNECTION_FAILED:
			result = context.getString(R.string.parse_exception_connection_failed);
			break;
		case ParseException.OBJECT_NOT_FOUND:
			result = context.getString(R.string.parse_exception_object_not_found);
			break;
		case ParseException.INVALID_QUERY:
			result = context.getString(R.string.parse_exception_invalid_query);
			break;
		case ParseException.INVALID_CLASS_NAME:
			result = context.getString(R.string.parse_exception_invalid_class_name);
			break;
		case ParseException.MISSING_OBJECT_ID:
			result = context.getString(R.string.parse_exception_missing_object_id);
			break;
		case ParseException.INVALID_KEY_NAME:
			result = context.getString(R.string.parse_exception_invalid_key_name);
			break;
		case ParseException.INVALID_POINTER:
			result = context.getString(R.string.parse_exception_invalid_pointer);
			break;
		case ParseException.INVALID_JSON:
			result = context.getString(R.string.parse_exception_invalid_json);
			break;
		case ParseException.COMMAND_UNAVAILABLE:
			result = context.getString(R.string.parse_exception_command_unavailable);
			break;
		case ParseException.NOT_INITIALIZED:
			result = context.getString(R.string.parse_exception_not_initialized);
			break;
		case ParseException.INCORRECT_TYPE:
			result = context.getString(R.string.parse_exception_incorrect_type);
			break;
		case ParseException.INVALID_CHANNEL_NAME:
			result = context.getString(R.string.parse_exception_invalid_channel_name);
			break;
		case ParseException.PUSH_MISCONFIGURED:
			result = context.getString(R.string.parse_exception_push_misconfigured);
			break;
		case ParseException.OBJECT_TOO_LARGE:
			result = context.getString(R.string.parse_exception_object_too_large);
			break;
		case ParseException.OPERATION_FORBIDDEN:
			result = context.getString(R.string.parse_exception_operation_forbidden);
			break;
		case ParseException.CACHE_MISS:
			result = context.getString(R.string.parse_exception_cache_miss);
			break;
		case ParseException.INVALID_NESTED_KEY:
			result = context.getString(R.string.parse_exception_invalid_nested_key);
			break;
		case ParseException.INVALID_FILE_NAME:
			result = context.getString(R.string.parse_exception_invalid_file_name);
			break;
		case ParseException.INVALID_ACL:
			result = context.getString(R.string.parse_exception_invalid_acl);
			break;
		case ParseException.TIMEOUT:
			result = context.getString(R.string.parse_exception_timeout);
			break;
		case ParseException.INVALID_EMAIL_ADDRESS:
			result = context.getString(R.string.parse_exception_invalid_email_address);
			break;
		case ParseException.DUPLICATE_VALUE:
			result = context.getString(R.string.parse_exception_duplicate_value);
			break;
		case ParseException.INVALID_ROLE_NAME:
			result = context.getString(R.string.parse_exception_invalid_role_name);
			break;
		case ParseException.EXCEEDED_QUOTA:
			result = context.getString(R.string.parse_exception_exceeded_quota);
			break;
		case ParseException.SCRIPT_ERROR:
			result = context.getString(R.string.parse_exception_script_error);
			break;
		case ParseException.VALIDATION_ERROR:
			result = context.getString(R.string.parse_exception_validation_error);
			break;
		case ParseException.FILE_DELETE_ERROR:
			result = context.getString(R.string.parse_exception_file_delete_error);
			break;
		case ParseException.INVALID_EVENT_NAME:
			result = context.getString(R.string.parse_exception_invalid_event_name);
			break;
		case ParseException.USERNAME_MISSING:
			result = context.getString(R.string.parse_exception_username_missing);
			break;
		case ParseException.PASSWORD_MISSING:
			result = context.getString(R.string.parse_exception_password_missing);
			break;
		case ParseException.USERNAME_TAKEN:
			result = context.getString(R.string.parse_exception_username_taken);
			break;
		case ParseException.EMAIL_TAKEN:
			result = context.getString(R.string.parse_exception_email_taken);
			break;
		case ParseException.EMAIL_MISSING:
			result = context.getString(R.string.parse_exception_email_missing);
			break;
		case ParseException.EMAIL_NOT_FOUND:
			result = context.getString(R.string.parse_exception_email_not_found);
			break;
		case ParseException.SESSION_MISSING:
			result = context.getString(R.string.parse_exception_session_missing);
			break;
		case ParseException.MUST_CREATE_USER_THROUGH_SIGNUP:
			result = context.getString(R.string.parse_exception_must_create_user_through_signup);
			break;
		case ParseException.ACCOUNT_ALREADY_LINKED:
			result = context.getString(R.string.parse_exception_account_already_linked);
			break;
		case ParseException.LINKED_ID_MISSING:
			result = context.getString(R.string.parse_exception_linked_id_missing);
			break;
		case ParseException.INVALID_LINKED_SESSION:
			result = context.getString(R.string.parse_exception_invalid_linked_session);
			break;
		case ParseException.UNSUPPORTED_SERVICE:
			result = context.getString(R.string.parse_exception_unsupported_service);
			break;

		// Any code without a case leaves result null.
		default:
			break;
		}
    	return result;
    }
    
    
    /**
     * Same code-to-resource lookup as getFriendlyMessage, but choosing the parse_exception_short_
     * strings; unlisted codes likewise return null.
     */
    public static String getFriendlyMessageShort(Context context, int code) {
    	String result = null;
    	switch (code) {
		case ParseException.OTHER_CAUSE:
			result = context.getString(R.string.parse_exception_short_other_cause);
			break;
		case ParseException.INTERNAL_SERVER_ERROR:
			result = context.getString(R.string.parse_exception_short_internal_server_error);
			break;
		case ParseException.CONNECTION_FAILED:
			result = context.getString(R.string.parse_exception_short_connection_failed);
			break;
		case ParseException.OBJECT_NOT_FOUND:
			result = context.getString(R.string.parse_exception_short_object_not_found);
			break;
		case ParseException.INVALID_QUERY:
			result = context.getString(R.string.parse_exception_short_invalid_query);
			break;
		case ParseException.INVALID_CLASS_NAME:
			result = context.getString(R.string.parse_exception_short_invalid_class_name);
			break;
		case ParseException.MISSING_OBJECT_ID:
			result = context.getString(R.string.parse_exception_short_missing_object_id);
			break;
		case ParseException.INVALID_KEY_NAME:
			result = context.getString(R.string.parse_exception_short_invalid_key_name);
			break;
		case ParseException.INVALID_POINTER:
			result = context.getString(R.string.parse_exception_short_invalid_pointer);
			break;
		case ParseException.INVALID_JSON:
			result = context.getString(R.string.parse_exception_short_invalid_json);
			break;
		case ParseException.COMMAND_UNAVAILABLE:
			result = context.getString(R.string.parse_exception_short_command_unavailable);
			break;
		case ParseException.NOT_INITIALIZED:
			result = context.getString(R.string.parse_exception_short_not_initialized);
			break;
		case ParseException.INCORRECT_TYPE:
			result = context.getString(R.string.parse_exception_short_incorrect_type);
			break;
		case ParseException.INVALID_CHANNEL_NAME:
			result = context.getString(R.string.parse_exception_short_invalid_channel_name);
			break;
		case ParseException.PUSH_MISCONFIGURED:
			result = context.getString(R.string.parse_exception_short_push_misconfigured);
			break;
		case ParseException.OBJECT_TOO_LARGE:
			result = context.getString(R.string.parse_exception_short_object_too_large);
			break;
		case ParseException.OPERATION_FORBIDDEN:
			result = context.getString(R.string.parse_exception_short_operation_forbidden);
			break;
		case ParseException.CACHE_MISS:
			result = context.getString(R.string.parse_exception_short_cache_miss);
			break;
		case ParseException.INVALID_NESTED_KEY:
			result = context.getString(R.string.parse_exception_short_invalid_nested_key);
			break;
		case ParseException.INVALID_FILE_NAME:
			result = context.getString(R.string.parse_exception_short_invalid_file_name);
			break;
		case ParseException.INVALID_ACL:
			result = context.getString(R.string.parse_exception_short_invalid_acl);
			break;
		case ParseException.TIMEOUT:
			result = context.getString(R.string.parse_exception_short_timeout);
			break;
		case ParseException.INVALID_EMAIL_ADDRESS:
			result = context.getString(R.string.parse_exception_short_invalid_email_address);
			break;
		case ParseException.DUPLICATE_VALUE:
			result = context.getString(R.string.parse_exception_short_duplicate_value);
			break;
		case ParseException.INVALID_ROLE_NAME:
			result = context.getString(R.string.parse_exception_short_invalid_role_name);
			break;
		case ParseException.EXCEEDED_QUOTA:
			result = context.getString(R.string.parse_exception_short_exceeded_quota);
			break;
		case ParseException.SCRIPT_ERROR:
			result = context.getString(R.string.parse_exception_short_script_error);
			break;
		case ParseException.VALIDATION_ERROR:
			result = context.getString(R.string.parse_exception_short_validation_error);
			break;
		case ParseException.FILE_DELETE_ERROR:
			result = context.getString(R.string.parse_exception_short_file_delete_error);
			break;
		case ParseException.INVALID_EVENT_NAME:
			result = context.getString(R.string.parse_exception_short_invalid_event_name);
			break;
		case ParseException.USERNAME_MISSING:
			result = context.getString(R.string.parse_exception_short_username_missing);
			break;
		case ParseException.PASSWORD_MISSING:
			result = context.getString(R.string.parse_exception_short_password_missing);
			break;
		case ParseException.USERNAME_TAKEN:
			result = context.getString(R.string.parse_exception_short_username_taken);
			break;
		case ParseException.EMAIL_TAKEN:
			result = context.getString(R.string.parse_exception_short_email_taken);
			break;
		case ParseException.EMAIL_MISSING:
			result = context.getString(R.string.parse_exception_short_email_missing);
			break;
		case ParseException.EMAIL_NOT_FOUND:
			result = context.getString(R.string.parse_exception_short_email_not_found);
			break;
		case ParseException.SESSION_MISSING:
			result = context.getString(R.string.parse_exception_short_session_missing);
			break;
		case ParseException.MUST_CREATE_USER_THROUGH_SIGNUP:
			result = context.getString(R.string.parse_exception_short_must_create_user_through_signup);
			break;
		case ParseException.ACCOUNT_ALREADY_LINKED:
			result = context.getString(R.string.parse_exception_short_account_already_linked);
			break;
		case ParseException.LINKED_ID_MISSING:
			result = context.getString(R.string.parse_exception_short_linked_id_missing);
			break;
		case ParseException.INVALID_LINKED_SESSION:
			result = context.getString(R.string.parse_exception_short_invalid_linked_session);
			break;
		case ParseException.UNSUPPORTED_SERVICE:
			result = context.getString(R.string.parse_exception_short_unsupported_service);
			break;

		// Unlisted codes leave result null here too.
		default:
			break;
		}
    	return result;
    }    
    
}
