package com.example.photosynthesis

/** Le NAS répond-il à cette adresse ? (sonde TCP de [NasLink.tcpReachable]) */
fun NasLink.ping(url: String): Boolean = tcpReachable(url)
