package net.pelmera.usearch.util;

import android.content.Context;
import android.util.Log;

import com.parse.ParseException;

import net.pelmera.usearch.ErrorLog;
import net.pelmera.usearch.R;
import net.pelmera.usearch.UsearchApplication;
import net.pelmera.usearch.ui.SettingsActivity;

public class ErrorLogUtils {
	
	public static final String TAG = "ErrorLogUtils";

	public static void addErrorLog(String errorTag, String errorSource, ParseException e) {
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
				if ( e != null ) {
					errorLog.setErrorCode(e.getCode());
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
	
    public static String getFriendlyMessage(Context context, int code) {
    	String result = null;
    	switch (code) {
		case -1:
			result = context.getString(R.string.parse_exception_other_cause);
			break;
		case 1:
			result = context.getString(R.string.parse_exception_internal_server_error);
			break;
		case 100:
			result = context.getString(R.string.parse_exception_connection_failed);
			break;
		case 101:
			result = context.getString(R.string.parse_exception_object_not_found);
			break;
		case 102:
			result = context.getString(R.string.parse_exception_invalid_query);
			break;
		case 103:
			result = context.getString(R.string.parse_exception_invalid_class_name);
			break;
		case 104:
			result = context.getString(R.string.parse_exception_missing_object_id);
			break;
		case 105:
			result = context.getString(R.string.parse_exception_invalid_key_name);
			break;
		case 106:
			result = context.getString(R.string.parse_exception_invalid_pointer);
			break;
		case 107:
			result = context.getString(R.string.parse_exception_invalid_json);
			break;
		case 108:
			result = context.getString(R.string.parse_exception_command_unavailable);
			break;
		case 109:
			result = context.getString(R.string.parse_exception_not_initialized);
			break;
		case 111:
			result = context.getString(R.string.parse_exception_incorrect_type);
			break;
		case 112:
			result = context.getString(R.string.parse_exception_invalid_channel_name);
			break;
		case 115:
			result = context.getString(R.string.parse_exception_push_misconfigured);
			break;
		case 116:
			result = context.getString(R.string.parse_exception_object_too_large);
			break;
		case 119:
			result = context.getString(R.string.parse_exception_operation_forbidden);
			break;
		case 120:
			result = context.getString(R.string.parse_exception_cache_miss);
			break;
		case 121:
			result = context.getString(R.string.parse_exception_invalid_nested_key);
			break;
		case 122:
			result = context.getString(R.string.parse_exception_invalid_file_name);
			break;
		case 123:
			result = context.getString(R.string.parse_exception_invalid_acl);
			break;
		case 124:
			result = context.getString(R.string.parse_exception_timeout);
			break;
		case 125:
			result = context.getString(R.string.parse_exception_invalid_email_address);
			break;
		case 137:
			result = context.getString(R.string.parse_exception_duplicate_value);
			break;
		case 139:
			result = context.getString(R.string.parse_exception_invalid_role_name);
			break;
		case 140:
			result = context.getString(R.string.parse_exception_exceeded_quota);
			break;
		case 141:
			result = context.getString(R.string.parse_exception_script_error);
			break;
		case 142:
			result = context.getString(R.string.parse_exception_validation_error);
			break;
		case 153:
			result = context.getString(R.string.parse_exception_file_delete_error);
			break;
		case 160:
			result = context.getString(R.string.parse_exception_invalid_event_name);
			break;
		case 200:
			result = context.getString(R.string.parse_exception_username_missing);
			break;
		case 201:
			result = context.getString(R.string.parse_exception_password_missing);
			break;
		case 202:
			result = context.getString(R.string.parse_exception_username_taken);
			break;
		case 203:
			result = context.getString(R.string.parse_exception_email_taken);
			break;
		case 204:
			result = context.getString(R.string.parse_exception_email_missing);
			break;
		case 205:
			result = context.getString(R.string.parse_exception_email_not_found);
			break;
		case 206:
			result = context.getString(R.string.parse_exception_session_missing);
			break;
		case 207:
			result = context.getString(R.string.parse_exception_must_create_user_through_signup);
			break;
		case 208:
			result = context.getString(R.string.parse_exception_account_already_linked);
			break;
		case 250:
			result = context.getString(R.string.parse_exception_linked_id_missing);
			break;
		case 251:
			result = context.getString(R.string.parse_exception_invalid_linked_session);
			break;
		case 252:
			result = context.getString(R.string.parse_exception_unsupported_service);
			break;

		default:
			break;
		}
    	return result;
    }
    
    
    public static String getFriendlyMessageShort(Context context, int code) {
    	String result = null;
    	switch (code) {
		case -1:
			result = context.getString(R.string.parse_exception_short_other_cause);
			break;
		case 1:
			result = context.getString(R.string.parse_exception_short_internal_server_error);
			break;
		case 100:
			result = context.getString(R.string.parse_exception_short_connection_failed);
			break;
		case 101:
			result = context.getString(R.string.parse_exception_short_object_not_found);
			break;
		case 102:
			result = context.getString(R.string.parse_exception_short_invalid_query);
			break;
		case 103:
			result = context.getString(R.string.parse_exception_short_invalid_class_name);
			break;
		case 104:
			result = context.getString(R.string.parse_exception_short_missing_object_id);
			break;
		case 105:
			result = context.getString(R.string.parse_exception_short_invalid_key_name);
			break;
		case 106:
			result = context.getString(R.string.parse_exception_short_invalid_pointer);
			break;
		case 107:
			result = context.getString(R.string.parse_exception_short_invalid_json);
			break;
		case 108:
			result = context.getString(R.string.parse_exception_short_command_unavailable);
			break;
		case 109:
			result = context.getString(R.string.parse_exception_short_not_initialized);
			break;
		case 111:
			result = context.getString(R.string.parse_exception_short_incorrect_type);
			break;
		case 112:
			result = context.getString(R.string.parse_exception_short_invalid_channel_name);
			break;
		case 115:
			result = context.getString(R.string.parse_exception_short_push_misconfigured);
			break;
		case 116:
			result = context.getString(R.string.parse_exception_short_object_too_large);
			break;
		case 119:
			result = context.getString(R.string.parse_exception_short_operation_forbidden);
			break;
		case 120:
			result = context.getString(R.string.parse_exception_short_cache_miss);
			break;
		case 121:
			result = context.getString(R.string.parse_exception_short_invalid_nested_key);
			break;
		case 122:
			result = context.getString(R.string.parse_exception_short_invalid_file_name);
			break;
		case 123:
			result = context.getString(R.string.parse_exception_short_invalid_acl);
			break;
		case 124:
			result = context.getString(R.string.parse_exception_short_timeout);
			break;
		case 125:
			result = context.getString(R.string.parse_exception_short_invalid_email_address);
			break;
		case 137:
			result = context.getString(R.string.parse_exception_short_duplicate_value);
			break;
		case 139:
			result = context.getString(R.string.parse_exception_short_invalid_role_name);
			break;
		case 140:
			result = context.getString(R.string.parse_exception_short_exceeded_quota);
			break;
		case 141:
			result = context.getString(R.string.parse_exception_short_script_error);
			break;
		case 142:
			result = context.getString(R.string.parse_exception_short_validation_error);
			break;
		case 153:
			result = context.getString(R.string.parse_exception_short_file_delete_error);
			break;
		case 160:
			result = context.getString(R.string.parse_exception_short_invalid_event_name);
			break;
		case 200:
			result = context.getString(R.string.parse_exception_short_username_missing);
			break;
		case 201:
			result = context.getString(R.string.parse_exception_short_password_missing);
			break;
		case 202:
			result = context.getString(R.string.parse_exception_short_username_taken);
			break;
		case 203:
			result = context.getString(R.string.parse_exception_short_email_taken);
			break;
		case 204:
			result = context.getString(R.string.parse_exception_short_email_missing);
			break;
		case 205:
			result = context.getString(R.string.parse_exception_short_email_not_found);
			break;
		case 206:
			result = context.getString(R.string.parse_exception_short_session_missing);
			break;
		case 207:
			result = context.getString(R.string.parse_exception_short_must_create_user_through_signup);
			break;
		case 208:
			result = context.getString(R.string.parse_exception_short_account_already_linked);
			break;
		case 250:
			result = context.getString(R.string.parse_exception_short_linked_id_missing);
			break;
		case 251:
			result = context.getString(R.string.parse_exception_short_invalid_linked_session);
			break;
		case 252:
			result = context.getString(R.string.parse_exception_short_unsupported_service);
			break;

		default:
			break;
		}
    	return result;
    }    
    
}
