package com.tordevo.vpnvklite.util;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class RxUtil {

    /**
     * Runs the request on the io scheduler and hands its result to onNext on the main thread.
     * Errors are only logged.
     */
    public static <T> void networkConsumer(Observable<T> observable, Consumer<T> onNext) {
        networkConsumer(observable, onNext, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
            }
        });
    }

    public static <T> void networkConsumer(Observable<T> observable, Consumer<T> onNext, Consumer<Throwable> onError) {
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onNext, onError);
    }

    /**
     * Calls the consumer on the main thread once the delay has passed.
     */
    public static Disposable delayedConsumer(long millis, Consumer<Long> consumer) {
        return Observable.timer(millis, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(consumer);
    }
}
