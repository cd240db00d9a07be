/*
 * Wraps the static io.sentry client: init sets its DSN and environment, the capture methods pass
 * on exceptions and plain messages, and captureEvent sends the event built through chained
 * SentryEventBuilder calls.
 */
package ru.evdetor.skd.qrscaner.components;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.Message;

/**
 * The app's error reporter, handing on to the io.sentry client.
 */
public class Sentry {
    public static void init(Context ctx, String url, String dsn, String environment) {
        // Of the arguments, only dsn and environment reach the client's options, and
        // ErrorReportingTest reads the environment back from them.
        io.sentry.Sentry.init(options -> {
            options.setDsn(dsn);
            options.setEnvironment(environment);
        });
    }

    public static void captureException(Throwable e) {
        io.sentry.Sentry.captureException(e);
    }

    public static void captureMessage(String message) {
        io.sentry.Sentry.captureMessage(message);
    }

    public static void captureEvent(SentryEventBuilder builder) {
        io.sentry.Sentry.captureEvent(builder.event);
    }

    public static class SentryEventBuilder {
        /**
         * Maps the app's levels onto io.sentry's; INFO is the only one.
         */
        public enum SentryEventLevel {
            INFO(SentryLevel.INFO);

            private final SentryLevel level;

            SentryEventLevel(SentryLevel level) {
                this.level = level;
            }
        }

        private final SentryEvent event = new SentryEvent();
        /**
         * One map per builder: each addModule stores the pair and sets this same map on the event
         * again, so modules add up and a repeated name keeps its last version.
         */
        private final Map<String, String> modules = new HashMap<>();

        public SentryEventBuilder addModule(String name, String version) {
            modules.put(name, version);
            event.setModules(modules);
            return this;
        }

        public SentryEventBuilder setLevel(SentryEventLevel level) {
            event.setLevel(level.level);
            return this;
        }

        public SentryEventBuilder setMessage(String text) {
            // Each call replaces the event's message with a new Message holding only the raw text.
            Message message = new Message();
            message.setMessage(text);
            event.setMessage(message);
            return this;
        }
    }
}
