package measurement.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.measurement.Q_2;
import com.google.android.gms.internal.measurement.S_2;
import com.google.android.gms.measurement.internal.H4;
import com.google.android.gms.measurement.internal.d_2;
import com.google.android.gms.measurement.internal.v_2;
import com.google.android.gms.measurement.internal.y4;

import java.util.List;

/**
 * Server side of the interface named by the descriptor below. It reads each call's arguments from
 * the parcel and passes them to the abstract MeasurementInterface methods.
 */
public abstract class MeasurementServiceStub extends Q_2
        implements MeasurementInterface {
    public MeasurementServiceStub() {
        // This must equal the descriptor the calling side uses, or calls are not matched to this
        // stub.
        super("com.google.android.gms.measurement.internal.IMeasurementService");
    }

    // Dispatches an incoming transaction by its code.
    @Override
    protected final boolean G(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes are fixed by the calling side. 3 and 8 have no case and, like any unknown code,
        // return false so the transaction counts as unhandled.
        switch (code) {
            case 1: {
                // Arguments are read in the exact order the caller wrote them. The order differs
                // per code, so reordering a read corrupts every later field.
                v_2 event = (v_2) S_2.a(data, v_2.CREATOR);
                H4 appInfo = (H4) S_2.a(data, H4.CREATOR);
                S_2.c(data);
                logEvent(event, appInfo);
                // The reply always starts with the no-exception header and then the result, the
                // order the caller reads it in.
                reply.writeNoException();
                break;
            }
            case 2: {
                y4 userProperty = (y4) S_2.a(data, y4.CREATOR);
                H4 appInfo = (H4) S_2.a(data, H4.CREATOR);
                S_2.c(data);
                setUserProperty(userProperty, appInfo);
                reply.writeNoException();
                break;
            }
            case 4: {
                H4 appInfo = (H4) S_2.a(data, H4.CREATOR);
                S_2.c(data);
                registerApp(appInfo);
                reply.writeNoException();
                break;
            }
            case 5: {
                v_2 event = (v_2) S_2.a(data, v_2.CREATOR);
                // readString may yield null, so the two strings reach sendEvent unchecked.
                String first = data.readString();
                String second = data.readString();
                S_2.c(data);
                sendEvent(event, first, second);
                reply.writeNoException();
                break;
            }
            case 6: {
                H4 appInfo = (H4) S_2.a(data, H4.CREATOR);
                S_2.c(data);
                unregisterApp(appInfo);
                reply.writeNoException();
                break;
            }
            case 7: {
                H4 appInfo = (H4) S_2.a(data, H4.CREATOR);
                // For code 7 the boolean comes after appInfo, while code 14 reads it before
                // appInfo.
                boolean flag = S_2.g(data);
                S_2.c(data);
                List userProperties = getUserProperties(appInfo, flag);
                reply.writeNoException();
                // writeTypedList writes a null list as a length of -1 rather than failing.
                reply.writeTypedList(userProperties);
                break;
            }
            case 9: {
                v_2 event = (v_2) S_2.a(data, v_2.CREATOR);
                String first = data.readString();
                S_2.c(data);
                byte[] eventBytes = getEventBytes(event, first);
                reply.writeNoException();
                reply.writeByteArray(eventBytes);
                break;
            }
            case 10: {
                // Code 10 carries no parcelable: a long first, then three strings.
                long longValue = data.readLong();
                String first = data.readString();
                String second = data.readString();
                String third = data.readString();
                S_2.c(data);
                logBundle(longValue, first, second, third);
                reply.writeNoException();
                break;
            }
            case 11: {
                H4 appInfo = (H4) S_2.a(data, H4.CREATOR);
                S_2.c(data);
                String appInstanceId = getAppInstanceId(appInfo);
                reply.writeNoException();
                reply.writeString(appInstanceId);
                break;
            }
            case 12: {
                d_2 conditionalProperty = (d_2) S_2.a(data, d_2.CREATOR);
                H4 appInfo = (H4) S_2.a(data, H4.CREATOR);
                S_2.c(data);
                setConditionalUserProperty(conditionalProperty, appInfo);
                reply.writeNoException();
                break;
            }
            case 13: {
                d_2 conditionalProperty = (d_2) S_2.a(data, d_2.CREATOR);
                S_2.c(data);
                clearConditionalUserProperty(conditionalProperty);
                reply.writeNoException();
                break;
            }
            case 14: {
                String first = data.readString();
                String second = data.readString();
                // Here the two strings and the boolean come before appInfo, unlike code 7.
                boolean flag = S_2.g(data);
                H4 appInfo = (H4) S_2.a(data, H4.CREATOR);
                S_2.c(data);
                List userPropertiesForApp = getUserPropertiesForApp(first, second, flag, appInfo);
                reply.writeNoException();
                reply.writeTypedList(userPropertiesForApp);
                break;
            }
            case 15: {
                String first = data.readString();
                String second = data.readString();
                String third = data.readString();
                boolean flag = S_2.g(data);
                S_2.c(data);
                List userPropertiesByOrigin = getUserPropertiesByOrigin(first, second, third, flag);
                reply.writeNoException();
                reply.writeTypedList(userPropertiesByOrigin);
                break;
            }
            case 16: {
                String first = data.readString();
                String second = data.readString();
                H4 appInfo = (H4) S_2.a(data, H4.CREATOR);
                S_2.c(data);
                List conditionalUserPropertiesForApp = getConditionalUserPropertiesForApp(first, second, appInfo);
                reply.writeNoException();
                reply.writeTypedList(conditionalUserPropertiesForApp);
                break;
            }
            case 17: {
                String first = data.readString();
                String second = data.readString();
                String third = data.readString();
                S_2.c(data);
                List conditionalUserProperties = getConditionalUserProperties(first, second, third);
                reply.writeNoException();
                reply.writeTypedList(conditionalUserProperties);
                break;
            }
            case 18: {
                H4 appInfo = (H4) S_2.a(data, H4.CREATOR);
                S_2.c(data);
                resetData(appInfo);
                reply.writeNoException();
                break;
            }
            case 19: {
                // The Bundle comes before appInfo in the parcel.
                Bundle parameters = (Bundle) S_2.a(data, Bundle.CREATOR);
                H4 appInfo = (H4) S_2.a(data, H4.CREATOR);
                S_2.c(data);
                setDefaultEventParameters(parameters, appInfo);
                reply.writeNoException();
                break;
            }
            case 20: {
                H4 appInfo = (H4) S_2.a(data, H4.CREATOR);
                S_2.c(data);
                startSession(appInfo);
                reply.writeNoException();
                break;
            }
            // false tells the binder layer the code is not handled here.
            default:
                return false;
        }
        return true;
    }
}
