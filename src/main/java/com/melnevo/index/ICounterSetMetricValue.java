package com.melnevo.index;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Interface to be implemented by metrics that should be counted using a
 * {@link org.solmerio.lib.commons.collections.CounterSet}. The only method defined within this interface is the method to get the
 * human readable name used in the UI for this metric. This is necessary, because many metrics have values with internal names and
 * machine-readable identifiers which matter only for the code, not for the user.
 */
@IndexValueClass
public interface ICounterSetMetricValue extends Serializable {

	/** @return human readable metric value name */
	String toUiMetricValueName();

}
