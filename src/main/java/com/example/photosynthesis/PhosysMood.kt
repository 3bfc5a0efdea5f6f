package com.example.photosynthesis

/** What Phosys should look and act like, picked from sync state. */
enum class PhosysMood { WORKING, PAUSED, ERROR, HAPPY, SLEEPING, IMPATIENT }
