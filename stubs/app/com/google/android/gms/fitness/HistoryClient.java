// Stand-in for Google Fit's history client (play-services-fitness, a Google service not served
// here): keeps in memory, for each Google account, the data sets written to its fitness history.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HistoryClient {

    private static final Map<String, List<DataSet>> HISTORY = new HashMap<>();

    private final String account;

    HistoryClient(String account) {
        this.account = account;
    }

    public Task<Void> insertData(DataSet dataSet) {
        synchronized (HISTORY) {
            if (!HISTORY.containsKey(account)) {
                HISTORY.put(account, new ArrayList<DataSet>());
            }
            HISTORY.get(account).add(dataSet);
        }
        return Tasks.forResult(null);
    }

    /** The data sets written so far for this client's account, oldest first. */
    public List<DataSet> getInsertedData() {
        synchronized (HISTORY) {
            return HISTORY.containsKey(account) ? new ArrayList<>(HISTORY.get(account)) : new ArrayList<DataSet>();
        }
    }
}
