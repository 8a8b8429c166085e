package eu.valtavik.sapporo.realtime;

import android.os.Build;
import android.os.SystemClock;

import io.reactivex.rxjava3.core.Observable;

import java.time.DateTimeException;
import java.util.Date;
import java.util.function.Supplier;

import timber.log.Timber;

public class NtpClient implements Supplier<Observable<Date>> {

    NonNativeNtpClient alternativeClient = new NonNativeNtpClient();

    @Override
    public Observable<Date> get() {
        // The platform network time clock exists from API 33. Older versions, and a failed native
        // read, fall back to querying NTP servers directly. The clock is read on subscription, so
        // on the subscriber's thread.
        return Observable.defer(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                var date = getNtpTime();
                if (date != null) {
                    return Observable.just(date);
                }
            }

            return alternativeClient.getNtpTime();
        });
    }

    private Date getNtpTime() {
        try {
            long timeMillis = SystemClock.currentNetworkTimeClock().millis();
            return new Date(timeMillis);
        } catch (DateTimeException ex) {
            Timber.e(ex, "Failed to get the native network time!");
            return null;
        }
    }
}
