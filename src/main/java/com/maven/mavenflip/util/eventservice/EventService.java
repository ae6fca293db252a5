package com.maven.mavenflip.util.eventservice;

import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * The app's own event bus between the NeoFlip screens (the reader, the home and the article text):
 * every event posted reaches the subscribers of the moment, which filter it by type.
 */
public class EventService {

    public static final PublishSubject<Object> publisher = PublishSubject.create();

    public static PublishSubject<Object> getPublisher() {
        return publisher;
    }

    public static void post(Object event) {
        publisher.onNext(event);
    }
}
