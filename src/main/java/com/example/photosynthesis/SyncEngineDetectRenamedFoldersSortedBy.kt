package com.example.photosynthesis
