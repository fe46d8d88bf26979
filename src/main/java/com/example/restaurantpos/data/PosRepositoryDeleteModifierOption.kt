package com.example.restaurantpos.data

/** [PosRepository.deleteModifierOption] implementation. */
internal suspend fun PosRepository.deleteModifierOptionBlock(optionId: String): Int =
    wdb.delete("modifier_options", "id = ?", arrayOf(optionId))
