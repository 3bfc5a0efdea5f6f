/*
 * Which diagram, if any, goes with an FAQ entry; FaqItem defaults to NONE.
 */
package com.example.photosynthesis

enum class FaqDiagram { NONE, SIZES, INHERIT, PUSH }
