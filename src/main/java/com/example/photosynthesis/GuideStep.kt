package com.example.photosynthesis

/** Une étape du guide d'installation du NAS : titre et texte. */
class GuideStep(val title: String, val body: String)
