/*
 * Callback that receives the Recorder once its recording has finished.
 */
package com.pelrotia.vantop.common.record;

import com.pelrotia.vantop.common.internal.Recorder;

public interface RecordFinishListener {
    void recorderFinished(Recorder recorder);
}
