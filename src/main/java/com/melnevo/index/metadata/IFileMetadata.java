package com.melnevo.index.metadata;

import java.io.Serializable;

import org.solmerio.lib.commons.collections.PairList;

/**
 * Metadata of a file, extracted from a metadata file stored beside it, which is turned into metrics of the file.
 */
public interface IFileMetadata extends Serializable {

	/** Returns the metrics of the file as pairs of metric name and metric value. */
	PairList<String, Serializable> getMetrics();
}
