package com.caldazo.app.import_

import com.caldazo.app.ImportHost

/** The single active portal import; a different request disposes the previous model. */
object ActiveImport {
    private var current: Pair<ImportHost.Request, PortalImportModel>? = null

    fun modelFor(request: ImportHost.Request, create: () -> PortalImportModel): PortalImportModel {
        current?.let { (r, m) ->
            if (r === request) return m
            // Only the identical request object reuses the model; any other request disposes it
            // before creating a replacement.
            m.dispose()
        }
        val m = create()
        current = request to m
        m.start()
        return m
    }

    fun clear(model: PortalImportModel) {
        // Ignored for a superseded model, so it cannot clear a newer import.
        if (current?.second === model) current = null
    }
}
