/*
 * Defines the Parse "ErrorLog" record, which holds error details: installation, device, app
 * version code, and the error's tag, source, code, message and stack trace. It has setters only,
 * each putting one field before the record is saved.
 */
package net.pelmera.usearch;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("ErrorLog")
public class ErrorLog extends ParseObject {

    public void setInstallationId(String installationId) {
        put("installationId", installationId);
    }

    public void setManufacturer(String manufacturer) {
        put("manufacturer", manufacturer);
    }

    public void setModel(String model) {
        put("model", model);
    }

    public void setProduct(String product) {
        put("product", product);
    }

    public void setBrand(String brand) {
        put("brand", brand);
    }

    public void setVersionCode(int versionCode) {
        put("versionCode", versionCode);
    }

    public void setErrorTag(String errorTag) {
        put("errorTag", errorTag);
    }

    public void setErrorSource(String errorSource) {
        put("errorSource", errorSource);
    }

    /**
     * Taking a Number lets callers pass any numeric code type, which is stored as it is.
     */
    public void setErrorCode(Number errorCode) {
        put("errorCode", errorCode);
    }

    public void setErrorMessage(String errorMessage) {
        put("errorMessage", errorMessage);
    }

    public void setStackTrace(String stackTrace) {
        put("stackTrace", stackTrace);
    }
}
