/*
 * Times a sequence of named steps in one process-wide instance. Each step stores the milliseconds
 * since the previous step, in insertion order, and adds them to a running total. it() creates the
 * shared instance on its first call and then logs the given name as a step. add() and extra()
 * return the same object so calls can be chained.
 */
package ru.evdetor.skd.qrscaner.utils.statistic;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class SkdAnalyzeProcess
{
    private static final boolean off = true;
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS", Locale.getDefault());

    /**
     * Assigned only while it is null, so every it() call after the first appends to the same
     * record.
     */
    private static SkdAnalyzeProcess current;
    private static Operation operation = new Operation();
    private static Map<String, Operation> byOperation = new HashMap<>();

    private Date startEventTime;
    private String name;
    private Map<String, String> data;
    private long totalOperationTime;
    private String lastEventName;
    private long lastEventTime;
    private int idx;
    private int extraIdx;

    public SkdAnalyzeProcess() {}

    /**
     * The first name becomes both the process name and step 01, which takes about 0ms because
     * lastEventTime was just set.
     */
    public static SkdAnalyzeProcess it(String name)
    {
        if(current == null) {
            current = new SkdAnalyzeProcess();
            current.startEventTime = new Date();
            current.name = name;
            current.data = new LinkedHashMap<>();
            current.idx = 1;
            current.extraIdx = 1;
            current.totalOperationTime = 0;
            current.lastEventTime = System.currentTimeMillis();
        }

        current.add(name);
        return current;
    }

    /**
     * For example, it("scan") at 1000ms stores "01:scan"→"0ms", and add("open") at 1250ms stores
     * "02:open"→"250ms", leaving the total at 250 and idx at 3.
     */
    public SkdAnalyzeProcess add(String key)
    {
        long cur = System.currentTimeMillis();
        String k = key(idx++, key);
        lastEventName = k;
        data.put(k, (cur - lastEventTime) + "ms");
        totalOperationTime = totalOperationTime + (cur - lastEventTime);
        lastEventTime = cur;
        return this;
    }

    private String key(int idx, String v)
    {
        return String.format(Locale.getDefault(), "%02d:%s", idx, v);
    }

    private String extraKey(int extra, String v)
    {
        return String.format(Locale.getDefault(), "%02d:%02d:%s", idx, extra, v);
    }


    public SkdAnalyzeProcess extra(String key, String val)
    {
        // The key uses the current idx, which is already one past the last step, so after
        // "02:open" extra("k", v) is stored as "03:01:k". Repeating the same key before the next
        // add replaces the earlier value.
        data.put(String.format(Locale.getDefault(), "%02d:%02d:%s", idx, extraIdx, key), val);
        return this;
    }

    public void finish()
    {
    }

    @Override
    protected void finalize() throws Throwable {
        finish();
        super.finalize();
    }
}
