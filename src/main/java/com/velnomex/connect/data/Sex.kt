/*
 * Two-constant enum, Male and Female, with no properties or methods.
 */
package com.velnomex.connect.data

enum class Sex { Male, Female }
