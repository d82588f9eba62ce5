package com.caldazo.app.import_

import com.caldazo.core.ImportRunProgress

/// Show progress only while this run is still the current one and not cancelled.
internal fun showProgressIfCurrent(model: PortalImportModel, thisRun: String,
                          progress: ImportRunProgress) {
    // Late progress from an older or cancelled run is dropped.
    if (model.runID == thisRun && !model.cancelRequested) model.show(progress)
}
