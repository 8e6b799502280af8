package koeln.becker.nomla.mumble.diagnostics
