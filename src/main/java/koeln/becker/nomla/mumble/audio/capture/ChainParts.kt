package koeln.becker.nomla.mumble.audio.capture
