/*
 * Carries a failure reported by the authentication service as an ExternalAuthErrors code plus
 * message, and exposes both to ksoap2 as two KvmSerializable properties, error at index 0 and
 * message at index 1. human turns the code into a string resource id, or its text given a Context,
 * and needUpdate flags the codes tied to the system or application version.
 */
package ru.evdetor.skd.qrscaner.service.common.components.complex;

import android.content.Context;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

import ru.evdetor.skd.qrscaner.R;
import ru.evdetor.skd.qrscaner.service.common.components.emuns.ExternalAuthErrors;

public class ExternalAuthException extends Exception implements KvmSerializable {

	private static final long serialVersionUID = -7961846427638022789L;

	private ExternalAuthErrors error;
	private String message;

	public ExternalAuthException() {
		super();
	}
	public ExternalAuthErrors getError() {
		return this.error;
	}
	public void setError(ExternalAuthErrors error) {
		this.error = error;
	}
	/**
	 * Returns the message stored by setMessage, not a Throwable message, since the constructor
	 * passes none to super.
	 */
	public String getMessage() {
		return this.message;
	}
	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public Object getProperty(int which) {
		switch (which) {
			case 0:
				// Indexes other than 0 and 1 fall through to null, and setProperty ignores them.
				return error;
			case 1:
				return message;
		}

		return null;
	}

	@Override
	public void setProperty(int index, Object value) {
		switch (index) {
			case 0:
				error = (ExternalAuthErrors) value;
				break;
			case 1:
				message = (String) value;
				break;
		}
	}

	@Override
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
		switch (index) {
			case 0:
				info.name = "error";
				// Both properties are declared as strings even though error holds an enum value.
				info.type = PropertyInfo.STRING_CLASS;
				break;
			case 1:
				info.name = "message";
				info.type = PropertyInfo.STRING_CLASS;
				break;
			default:
				break;
		}
	}

	@Override
	public int getPropertyCount() {
		return 2;
	}

    public String human(Context ctx) {
        return ctx.getString(human());
    }

    /**
     * error must be set first, since switching on a null enum throws NullPointerException;
     * SERVICE_FAILURE and any unlisted code map to the generic skd_SERVICE_FAILURE text.
     */
    public int human() {
        switch (error) {
            case WRONG_SYSTEM: return R.string.skd_WRONG_SYSTEM;
            case WRONG_USER_OR_PASSWORD: return R.string.skd_WRONG_USER_OR_PASSWORD;
            case WRONG_USER_PASSWORD_FORMAT: return R.string.skd_WRONG_USER_PASSWORD_FORMAT;
            case WRONG_DEVICE_NAME_OR_TOKEN: return R.string.skd_WRONG_DEVICE_NAME_OR_TOKEN;
            case WRONG_APPLICATION: return R.string.skd_WRONG_APPLICATION;
            case USER_IS_LOCKED: return R.string.skd_USER_IS_LOCKED;
            case DEVICE_IS_LOCKED: return R.string.skd_DEVICE_IS_LOCKED;
            case APPLICATION_IS_LOCKED: return R.string.skd_APPLICATION_IS_LOCKED;
            case APPLICATION_VERSION_IS_LOCKED: return R.string.skd_APPLICATION_VERSION_IS_LOCKED;
            case NO_ACL_PRESENT: return R.string.skd_NO_ACL_PRESENT;
            case WRONG_APPLICATION_VERSION: return R.string.skd_WRONG_APPLICATION_VERSION;
            case WRONG_DEVICE: return R.string.skd_WRONG_DEVICE;
            default:
                return R.string.skd_SERVICE_FAILURE;
        }
    }

    /**
     * True only for WRONG_APPLICATION, WRONG_APPLICATION_VERSION and WRONG_SYSTEM; a null error
     * gives false.
     */
    public boolean needUpdate() {
	    return error == ExternalAuthErrors.WRONG_APPLICATION
                || error == ExternalAuthErrors.WRONG_APPLICATION_VERSION
                || error == ExternalAuthErrors.WRONG_SYSTEM
        ;
    }
}
