package com.velnomex.connect.data

/** The templates a new grant is made from: one per kind of recipient ([ShareKind]). */
object GrantTemplates {
    enum class Id { Doctor, Family, Researcher, Agent, Emergency }
}
