/*
 * One FAQ entry, grouped by category, with a diagram that defaults to NONE.
 */
package com.example.photosynthesis

class FaqItem(val category: String, val question: String, val answer: String, val diagram: FaqDiagram = FaqDiagram.NONE)
