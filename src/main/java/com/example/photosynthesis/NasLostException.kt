package com.example.photosynthesis

import java.util.concurrent.CancellationException

/**
 * Signale « le NAS est injoignable ». Hérite d'une CancellationException, donc
 * traitée par les coroutines comme une annulation plutôt que comme une erreur.
 */
class NasLostException : CancellationException("NAS injoignable")
