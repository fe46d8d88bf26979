package com.example.restaurantpos.ui

import com.example.restaurantpos.data.BestSeller

/** 報表畫面需要的全部資料。 */
data class ReportData(
    val current: PeriodSummary,
    val previous: PeriodSummary,
    val buckets: List<BucketValue>,
    val curRange: PeriodRange,
    val prevRange: PeriodRange,
    val bestSellers: List<BestSeller>,
    val itemSales: List<BestSeller>
)
