/*
 * Carries a session-service failure as a SessionServiceErrors code plus message, exposed to ksoap2
 * as error at index 0 and message at index 1, both declared as strings. human maps the code to a
 * string resource id or, given a Context, to its text.
 */
package ru.evdetor.skd.qrscaner.service.common.components.complex;

import android.content.Context;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

import ru.evdetor.skd.qrscaner.R;
import ru.evdetor.skd.qrscaner.service.common.components.emuns.SessionServiceErrors;

public class SessionServiceException extends Exception implements KvmSerializable {

	private static final long serialVersionUID = 4674472349823961193L;

	private SessionServiceErrors error;
	private String message;

	public SessionServiceException() {
		super();
	}
	public SessionServiceErrors getError() {
		return this.error;
	}
	public void setError(SessionServiceErrors error) {
		this.error = error;
	}
	/**
	 * Returns the stored message, not a Throwable one, since super receives none.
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
				return error;
			case 1:
				return message;
		}
		// Out-of-range indexes give null here and are ignored by setProperty.
		return null;
	}


	@Override
	public void setProperty(int index, Object value) {
		switch (index) {
			case 0:
				this.error = (SessionServiceErrors)value;
				break;
			case 1:
				this.message = (String) value;
				break;
		}
	}

	@Override
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
		switch (index) {
			case 0:
				info.name = "error";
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
     * A null error throws NullPointerException from the switch; SERVICE_FAILURE and any other
     * unlisted code fall back to skd_SERVICE_FAILURE.
     */
    public int human() {
        switch (error) {
            case AUTH_TOKEN_EXPIRED: return R.string.skd_AUTH_TOKEN_EXPIRED;
            case WRONG_USER: return R.string.skd_WRONG_USER;
            case WRONG_DEVICE: return R.string.skd_WRONG_DEVICE;
            case WRONG_AUTH_TOKEN: return R.string.skd_WRONG_AUTH_TOKEN;
            default:
                return R.string.skd_SERVICE_FAILURE;
        }
    }
}
