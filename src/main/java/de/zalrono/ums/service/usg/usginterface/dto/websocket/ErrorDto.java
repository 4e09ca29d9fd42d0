/*
 * Carries an error report from USG to UMS: a description, a stack trace, a date string and the
 * reporting USG id. The four-argument constructor stores the values as given except the stack
 * trace, which it normalizes, and the no-argument constructor leaves every field null.
 */
package de.zalrono.ums.service.usg.usginterface.dto.websocket;

/**
 * DTO to transport error objects from USG to UMS
 * {"description":"symbolic link loop http://host.example:53520 has creation time of 2020-03-28T23:49:17.402+01:00 and blocked time of 2020-03-07T17:13Z","stackTrace":"java.nio.channels.ClosedSelectorException\n\tat sun.nio.ch.SelectorImpl.keys(SelectorImpl.java:70)\n\tat org.eclipse.jetty.io.ManagedSelector.updateKeys(ManagedSelector.java:205)\n\tat org.eclipse.jetty.io.ManagedSelector.run(ManagedSelector.java:226)\n\tat org.eclipse.jetty.util.thread.strategy.EatWhatYouKill.run(EatWhatYouKill.java:366)\n\tat org.eclipse.jetty.util.thread.strategy.EatWhatYouKill.runProduce(EatWhatYouKill.java:247)\n\tat org.eclipse.jetty.util.thread.strategy.EatWhatYouKill.produce(EatWhatYouKill.java:140)\n\tat org.eclipse.jetty.util.thread.strategy.EatWhatYouKill.produceTask(EatWhatYouKill.java:362)\n\tat org.eclipse.jetty.util.thread.QueuedThreadPool.runJob(QueuedThreadPool.java:811)\n\tat org.eclipse.jetty.util.thread.QueuedThreadPool$Runner.doRunJob(QueuedThreadPool.java:904)\n\tat org.eclipse.jetty.util.thread.QueuedThreadPool$Runner.run(QueuedThreadPool.java:857)\n\tat java.lang.Thread.run(Thread.java:748)\n","date":"2020-05-05 11:16:55"}
 */
public class ErrorDto {

    public ErrorDto(String description, String stacktrace, String date, String usgId) {
        this.description = description;
        // A null stack trace becomes the empty string, so getStackTrace on an instance built here
        // never returns null; for example ErrorDto("disk full", null, d, id) yields stackTrace ""
        // while description and date keep their values, null included.
        this.stackTrace = stacktrace == null ? "" : stacktrace;
        this.date = date;
        this.usgId = usgId;
    }

    public ErrorDto() {
    }


    private String description;
    private String stackTrace;
    private String date;
    private String usgId;

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    public String getUsgId() {
        return usgId;
    }

    public String getStackTrace() {
        return stackTrace;
    }
}
