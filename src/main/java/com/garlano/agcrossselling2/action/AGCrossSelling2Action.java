/*
 * Base for cross-selling actions built from a settings map. The constructor reads the identifier,
 * title, trigger type, trigger delay and repeat values, and subclasses set the type and delegate.
 * A run goes through execute(), possibly reached first through executeAfterDelay(). It then ends
 * with finishedExecuting(), which counts the run, or finishedExecutingByDelaying(), which does
 * not. Equality and hashing use only identifier and type, and the serializable state is a copy of
 * the settings map.
 */
package com.garlano.agcrossselling2.action;

import android.os.Handler;

import com.garlano.agcrossselling2.AGCrossSelling2;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.GSONUtils;

import java.util.AbstractMap;
import java.util.HashMap;

public class AGCrossSelling2Action {
    
    protected AGCrossSelling2ActionType type;
    /**
     * Marked transient so that serializing the action leaves the delegate out.
     */
    protected transient AGCrossSelling2ActionDelegate delegate;
    protected Long identifier;
    protected String title;
    protected AGCrossSelling2ActionTriggerType trigger;
    protected Long triggerDelay;
    protected Long triggerRepeatN;
    protected Long triggerRepeatDelay;
    protected boolean executing;
    protected boolean scheduled;
    protected Long timesExecuted;
    protected AbstractMap<String, Object> settings;

    public AbstractMap<String, Object> getSettings() {
        return settings;
    }

    public String getTitle() {
        return title;
    }

    public AGCrossSelling2Action(AbstractMap<String, Object> settings) {

        this.settings = settings;

        this.identifier = (Long)GSONUtils.getLongFromMap(settings, AGCrossSelling2Keys.ATTR_IAM_ID);

        this.title = (String) settings.get(AGCrossSelling2Keys.ATTR_IAM_TITLE);

        this.trigger = (AGCrossSelling2ActionTriggerType) GSONUtils.getEnumFromMap(settings, AGCrossSelling2Keys.ATTR_IAM_TRIGGER_TYPE, AGCrossSelling2ActionTriggerType.class);

        this.triggerDelay = (Long)GSONUtils.getLongFromMap(settings, AGCrossSelling2Keys.ATTR_IAM_TRIGGER_DELAY);
        this.triggerRepeatDelay = (Long)GSONUtils.getLongFromMap(settings, AGCrossSelling2Keys.ATTR_IAM_TRIGGER_REPEAT_DELAY);
        this.triggerRepeatN = (Long)GSONUtils.getLongFromMap(settings, AGCrossSelling2Keys.ATTR_IAM_TRIGGER_REPEAT_N);

        // The run count starts at zero and is not read from settings, and getSerializableState()
        // copies only settings, so the count is not carried over.
        this.timesExecuted = 0L;
       
    }
    
    public Long getIdentifier() {
        return identifier;
    }

    public AGCrossSelling2ActionType getType() {
        return type;
    }

    public Long getTriggerDelay() {
        return triggerDelay;
    }

    public boolean isExecuting() {
        return executing;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public AGCrossSelling2ActionTriggerType getTriggerType() {
        return trigger;
    }

    /**
     * Subclasses call this first and then show their UI; a delayed run clears the scheduled flag
     * that executeAfterDelay() set.
     */
    public void execute() {
        this.executing = true;
        this.scheduled = false;
    }

    /**
     * The delay is in seconds and must be non-null, since it is unboxed; 5 becomes 5000 ms for
     * postDelayed.
     */
    public void executeAfterDelay(final Long triggerDelayP) {
        this.scheduled = true;
        // Posting to the AGCrossSelling2 looper makes the delayed execute(), including a subclass
        // override, run on that looper's thread.
        Handler agcrossSellingHandler = new Handler(AGCrossSelling2.getAgcsLooper());
        agcrossSellingHandler.postDelayed(new Runnable() {
            public void run() {
                AGCrossSelling2Action.this.execute();
            }
        }, triggerDelayP * 1000);
    }

    public Long getTimesExecuted() {
        return this.timesExecuted;
    }

    public Long getTriggerRepeatN() {
        return this.triggerRepeatN;
    }

    public Long getTriggerRepeatDelay() {
        return this.triggerRepeatDelay;
    }

    protected void finishedExecuting() {
        this.executing = false;
        this.timesExecuted += 1L;
    }

    /**
     * Ends a run without incrementing timesExecuted, so a postponed showing does not count as one.
     */
    protected void finishedExecutingByDelaying() {
        this.executing = false;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals() compares, so equal actions share a hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((identifier == null) ? 0 : identifier.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AGCrossSelling2Action other = (AGCrossSelling2Action) obj;
        if (identifier == null) {
            if (other.identifier != null) return false;
        } else if (!identifier.equals(other.identifier)) return false;
        if (type != other.type)
            return false;
        return true;
    }
    public AbstractMap<String, Object> getSerializableState() {
        // A new HashMap lets subclasses add keys, as the system action does, without altering
        // this.settings.
        HashMap<String, Object> serializableSettings = new HashMap<String, Object>(this.settings);
        return serializableSettings;
   }
}
