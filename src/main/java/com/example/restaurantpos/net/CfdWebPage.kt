/*
 * Builds the customer-facing display page as one self-contained HTML string with inline CSS and
 * script. In the browser, the script polls the relative path /cfd/state every 800 ms and passes
 * the parsed JSON to renderState. renderState picks a layout from the mode field: WELCOME,
 * COMPLETED, or any other value, which gets the order view. When mode is PAYING, the order view
 * also gets a card-reader banner. Each render replaces the whole innerHTML of mainContainer, so
 * the screen holds no state of its own and always mirrors the last good response. Money arrives as
 * integer cents and is shown as dollars.
 */
package com.example.restaurantpos.net

/**
 * Holds no fields, so every call gives the same page. Because fetch uses a relative path, the page
 * only works when served from the same origin that answers GET /cfd/state with the state JSON.
 * pollState drops non-ok responses and swallows thrown errors without rendering. A failed poll
 * therefore leaves the previous screen in place until a later poll succeeds. The first poll runs
 * at once rather than waiting 800 ms, so the display fills as soon as the page loads.
 */
object CfdWebPage {
    /**
     * formatUsd divides cents by 100 and keeps two decimals, so 1234 gives $12.34 and a missing
     * total falls back to 0 and gives $0.00. The cart count adds each item's quantity, treating a
     * missing one as 1, so quantities of 2 and absent give 3 items. Discount, loyalty-reward and
     * tip rows appear only when their cents are above zero. The loyalty banner appears when a
     * customer name or masked phone is present, and it prefers the name. In COMPLETED, change
     * shows only above zero. The points card needs earned or balance points above zero, and each
     * badge needs its own value.
     */
    fun renderHtml(): String {
        // A Kotlin raw string still expands $name and ${...} templates. The script's only dollar
        // sign is followed by a quote, so it stays literal. Any new $ before a letter or brace
        // must be written as ${'$'}. Header name and message are set through textContent, but the
        // main area is built by string concatenation into innerHTML. That is why server text such
        // as notice, item name, modifiers, note, price string and customer name passes through
        // escapeHtml first, and any new text field needs the same. The clock refreshes every
        // second and pads hours and minutes, so 9:05 shows as 09:05.
        return """<!DOCTYPE html>
<html lang="en">
<head>
    <meta charset="UTF-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0, user-scalable=no">
    <title>Demo Register Customer Display</title>
    <style>
        :root {
            --bg-color: #0f172a;
            --surface-color: #1e293b;
            --card-color: #334155;
            --primary-color: #38bdf8;
            --primary-bg: rgba(56, 189, 248, 0.15);
            --text-main: #f8fafc;
            --text-muted: #94a3b8;
            --accent-green: #4ade80;
            --gold-color: #fbbf24;
            --gold-bg: rgba(251, 191, 36, 0.15);
            --border-color: rgba(255, 255, 255, 0.1);
        }
        * { box-sizing: border-box; margin: 0; padding: 0; font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Roboto, Helvetica, Arial, sans-serif; }
        body { background-color: var(--bg-color); color: var(--text-main); min-height: 100vh; display: flex; flex-direction: column; overflow: hidden; }
        header { display: flex; justify-content: space-between; align-items: center; padding: 1.25rem 2rem; border-bottom: 1px solid var(--border-color); background-color: var(--surface-color); }
        .brand { display: flex; align-items: center; gap: 1rem; }
        .logo-icon { width: 44px; height: 44px; border-radius: 50%; background-color: var(--primary-bg); display: flex; align-items: center; justify-content: center; font-size: 1.5rem; color: var(--primary-color); }
        .brand-title { font-size: 1.5rem; font-weight: 800; letter-spacing: -0.025em; }
        .brand-sub { font-size: 0.875rem; color: var(--text-muted); }
        .clock { font-size: 1.5rem; font-weight: 700; color: var(--text-muted); font-variant-numeric: tabular-nums; }
        main { flex: 1; padding: 2rem; display: flex; gap: 2rem; overflow: hidden; position: relative; }
        .welcome-container { position: absolute; inset: 2rem; display: flex; align-items: center; justify-content: center; }
        .welcome-card { background-color: var(--surface-color); border: 1px solid var(--border-color); border-radius: 1.5rem; padding: 3.5rem 4rem; text-align: center; max-width: 700px; width: 100%; box-shadow: 0 25px 50px -12px rgba(0, 0, 0, 0.5); }
        .welcome-icon { font-size: 4rem; margin-bottom: 1.5rem; }
        .welcome-msg { font-size: 2.25rem; font-weight: 800; margin-bottom: 1rem; color: var(--text-main); }
        .welcome-sub { font-size: 1.25rem; color: var(--text-muted); margin-bottom: 1.5rem; }
        .notice-box { background-color: rgba(56, 189, 248, 0.08); border: 1px solid rgba(56, 189, 248, 0.2); border-radius: 1rem; padding: 1.25rem; color: var(--primary-color); font-size: 1.1rem; }
        .cart-pane { flex: 1.4; background-color: var(--surface-color); border-radius: 1.5rem; border: 1px solid var(--border-color); display: flex; flex-direction: column; overflow: hidden; }
        .cart-header { padding: 1.25rem 1.75rem; border-bottom: 1px solid var(--border-color); display: flex; justify-content: space-between; align-items: center; }
        .cart-header h2 { font-size: 1.3rem; font-weight: 700; }
        .cart-count { background-color: var(--primary-bg); color: var(--primary-color); font-weight: 700; padding: 0.25rem 0.75rem; border-radius: 1rem; font-size: 0.9rem; }
        .cart-items { flex: 1; overflow-y: auto; padding: 1.25rem 1.75rem; display: flex; flex-direction: column; gap: 1rem; }
        .item-card { background-color: var(--card-color); border-radius: 1rem; padding: 1rem 1.25rem; display: flex; justify-content: space-between; align-items: center; border: 1px solid var(--border-color); }
        .item-left { display: flex; align-items: center; gap: 1rem; flex: 1; }
        .qty-badge { background-color: var(--primary-color); color: #000; font-weight: 800; font-size: 1rem; width: 34px; height: 34px; border-radius: 8px; display: flex; align-items: center; justify-content: center; }
        .item-info { display: flex; flex-direction: column; gap: 0.25rem; }
        .item-name { font-size: 1.15rem; font-weight: 700; display: flex; align-items: center; gap: 0.5rem; }
        .seat-badge { background-color: rgba(255, 255, 255, 0.1); font-size: 0.75rem; font-weight: 600; padding: 0.15rem 0.5rem; border-radius: 4px; color: var(--text-muted); }
        .item-details { font-size: 0.85rem; color: var(--text-muted); }
        .item-price { font-size: 1.25rem; font-weight: 800; color: var(--text-main); }
        .summary-pane { flex: 1; display: flex; flex-direction: column; gap: 1.25rem; }
        .loyalty-banner { background-color: var(--gold-bg); border: 1px solid var(--gold-color); border-radius: 1rem; padding: 1rem 1.25rem; display: flex; align-items: center; gap: 1rem; }
        .loyalty-star { font-size: 1.75rem; color: var(--gold-color); }
        .loyalty-name { font-weight: 800; font-size: 1.1rem; color: #fde68a; }
        .loyalty-pts { font-size: 0.85rem; color: #fef08a; }
        .summary-card { background-color: var(--surface-color); border-radius: 1.5rem; border: 1px solid var(--border-color); padding: 1.5rem 1.75rem; flex: 1; display: flex; flex-direction: column; justify-content: space-between; }
        .summary-rows { display: flex; flex-direction: column; gap: 0.85rem; }
        .summary-row { display: flex; justify-content: space-between; font-size: 1.1rem; color: var(--text-muted); }
        .summary-row.discount { color: var(--accent-green); font-weight: 700; }
        .total-box { background: linear-gradient(135deg, rgba(56, 189, 248, 0.2), rgba(56, 189, 248, 0.05)); border: 1px solid var(--primary-color); border-radius: 1.25rem; padding: 1.25rem 1.5rem; display: flex; justify-content: space-between; align-items: center; margin-top: 1rem; }
        .total-label { font-size: 1.3rem; font-weight: 800; color: var(--primary-color); }
        .total-amount { font-size: 2.75rem; font-weight: 900; color: #fff; }
        .paying-banner { margin-top: 1rem; background: linear-gradient(135deg, rgba(56, 189, 248, 0.25), rgba(99, 102, 241, 0.25)); border: 2px solid var(--primary-color); border-radius: 1.25rem; padding: 1rem 1.25rem; display: flex; align-items: center; gap: 1rem; animation: pulse-border 2s infinite ease-in-out; }
        @keyframes pulse-border { 0%, 100% { box-shadow: 0 0 0 0 rgba(56, 189, 248, 0.4); } 50% { box-shadow: 0 0 0 8px rgba(56, 189, 248, 0); } }
        .paying-icon { font-size: 2rem; }
        .paying-title { font-weight: 800; font-size: 1.1rem; color: #fff; }
        .paying-sub { font-size: 0.85rem; color: var(--text-muted); }
        .completed-container { position: absolute; inset: 2rem; display: flex; align-items: center; justify-content: center; }
        .completed-card { background-color: var(--surface-color); border: 2px solid var(--accent-green); border-radius: 1.5rem; padding: 3rem 4rem; text-align: center; max-width: 650px; width: 100%; box-shadow: 0 25px 50px -12px rgba(0, 0, 0, 0.5); }
        .success-icon { font-size: 4.5rem; color: var(--accent-green); margin-bottom: 1rem; }
        .completed-title { font-size: 2.5rem; font-weight: 900; color: var(--accent-green); margin-bottom: 0.5rem; }
        .completed-sub { font-size: 1.2rem; color: var(--text-muted); margin-bottom: 1.5rem; }
        .completed-stats { display: flex; justify-content: space-around; padding: 1.5rem 0; border-top: 1px solid var(--border-color); border-bottom: 1px solid var(--border-color); }
        .stat-item { display: flex; flex-direction: column; gap: 0.25rem; }
        .stat-label { font-size: 0.9rem; color: var(--text-muted); }
        .stat-value { font-size: 1.75rem; font-weight: 800; color: var(--text-main); }
        .stat-value.change { color: var(--accent-green); font-size: 2.25rem; font-weight: 900; }
        .pts-card { margin-top: 1.5rem; background: var(--gold-bg); border: 1px solid var(--gold-color); border-radius: 1rem; padding: 1rem; display: flex; justify-content: space-around; }
        .pts-badge { font-weight: 800; font-size: 1.2rem; color: var(--gold-color); }
    </style>
</head>
<body>
    <header>
        <div class="brand">
            <div class="logo-icon">🍽️</div>
            <div>
                <div class="brand-title" id="storeName">Demo Register</div>
                <div class="brand-sub" id="welcomeMsg">Welcome! 欢迎光临</div>
            </div>
        </div>
        <div class="clock" id="clockTime">--:--</div>
    </header>

    <main id="mainContainer">
        <!-- Rendered dynamically by JS -->
    </main>

    <script>
        function updateClock() {
            var now = new Date();
            var hrs = String(now.getHours()).padStart(2, '0');
            var mins = String(now.getMinutes()).padStart(2, '0');
            document.getElementById('clockTime').textContent = hrs + ':' + mins;
        }
        setInterval(updateClock, 1000);
        updateClock();

        function formatUsd(cents) {
            return '$' + (cents / 100).toFixed(2);
        }

        function escapeHtml(v) {
            return String(v).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;').replace(/'/g, '&#39;');
        }

        function renderState(s) {
            document.getElementById('storeName').textContent = s.storeName || 'Demo Register';
            document.getElementById('welcomeMsg').textContent = s.welcomeMessage || 'Welcome! 欢迎光临';

            var container = document.getElementById('mainContainer');

            if (s.mode === 'WELCOME') {
                var noticeHtml = '';
                if (s.notice) {
                    noticeHtml = '<div class="notice-box">' + escapeHtml(s.notice) + '</div>';
                }
                container.innerHTML = 
                    '<div class="welcome-container">' +
                    '  <div class="welcome-card">' +
                    '    <div class="welcome-icon">🍽️</div>' +
                    '    <div class="welcome-msg">' + escapeHtml(s.welcomeMessage || 'Welcome! 欢迎光临') + '</div>' +
                    '    <div class="welcome-sub">Please place your order with our cashier / 请向收银员点餐</div>' +
                    '    ' + noticeHtml +
                    '  </div>' +
                    '</div>';
            } else if (s.mode === 'COMPLETED') {
                var totalFormatted = formatUsd(s.totalCents || 0);
                var changeHtml = '';
                if (s.changeCents && s.changeCents > 0) {
                    changeHtml = 
                        '<div class="stat-item">' +
                        '  <div class="stat-label">Change Due (找零)</div>' +
                        '  <div class="stat-value change">' + formatUsd(s.changeCents) + '</div>' +
                        '</div>';
                }

                var ptsHtml = '';
                if ((s.pointsEarned && s.pointsEarned > 0) || (s.newPointsBalance && s.newPointsBalance > 0)) {
                    var earnBadge = s.pointsEarned ? '<div><div class="stat-label">⭐ Points Earned (本单积分)</div><div class="pts-badge">+' + s.pointsEarned + ' pts</div></div>' : '';
                    var balBadge = s.newPointsBalance ? '<div><div class="stat-label">Total Points (当前积分)</div><div class="pts-badge" style="color: #fef08a;">' + s.newPointsBalance + ' pts</div></div>' : '';
                    ptsHtml = '<div class="pts-card">' + earnBadge + balBadge + '</div>';
                }

                container.innerHTML = 
                    '<div class="completed-container">' +
                    '  <div class="completed-card">' +
                    '    <div class="success-icon">✓</div>' +
                    '    <div class="completed-title">Thank You!</div>' +
                    '    <div class="completed-sub">Thank you for dining with us! / 感谢惠顾！</div>' +
                    '    <div class="completed-stats">' +
                    '      <div class="stat-item">' +
                    '        <div class="stat-label">Total Paid (实付)</div>' +
                    '        <div class="stat-value">' + totalFormatted + '</div>' +
                    '      </div>' +
                    '      ' + changeHtml +
                    '    </div>' +
                    '    ' + ptsHtml +
                    '  </div>' +
                    '</div>';
            } else {
                // ORDERING / PAYING
                var items = s.items || [];
                var itemsCount = items.reduce(function(acc, it) { return acc + (it.quantity || 1); }, 0);
                var itemsHtml = items.map(function(it) {
                    var mods = [];
                    if (it.modifiers && it.modifiers.length) {
                        for (var i = 0; i < it.modifiers.length; i++) mods.push(escapeHtml(it.modifiers[i]));
                    }
                    if (it.note) mods.push('备: ' + escapeHtml(it.note));
                    var detailsStr = mods.join(' · ');
                    var seatBadge = it.seatNumber > 0 ? '<span class="seat-badge">🪑 座位 ' + it.seatNumber + '</span>' : '';
                    return '<div class="item-card">' +
                        '<div class="item-left">' +
                        '  <div class="qty-badge">' + (it.quantity || 1) + '</div>' +
                        '  <div class="item-info">' +
                        '    <div class="item-name">' + escapeHtml(it.name) + ' ' + seatBadge + '</div>' +
                        (detailsStr ? '<div class="item-details">' + detailsStr + '</div>' : '') +
                        '  </div>' +
                        '</div>' +
                        '<div class="item-price">' + escapeHtml(it.formattedPrice) + '</div>' +
                        '</div>';
                }).join('');

                var loyaltyHtml = '';
                if (s.customerName || s.customerPhoneMasked) {
                    loyaltyHtml = 
                        '<div class="loyalty-banner">' +
                        '  <div class="loyalty-star">⭐</div>' +
                        '  <div>' +
                        '    <div class="loyalty-name">' + escapeHtml(s.customerName || s.customerPhoneMasked) + '</div>' +
                        '    <div class="loyalty-pts">Loyalty Member · ' + (s.customerPoints || 0) + ' pts</div>' +
                        '  </div>' +
                        '</div>';
                }

                var discountsHtml = '';
                if (s.discountCents > 0) {
                    discountsHtml += '<div class="summary-row discount"><span>Discount (折扣)</span><span>-' + formatUsd(s.discountCents) + '</span></div>';
                }
                if (s.loyaltyDiscountCents > 0) {
                    discountsHtml += '<div class="summary-row discount"><span>🎁 Loyalty Reward (积分优惠)</span><span>-' + formatUsd(s.loyaltyDiscountCents) + '</span></div>';
                }
                var tipHtml = '';
                if (s.tipCents > 0) {
                    tipHtml = '<div class="summary-row"><span>Tip (小费)</span><span>' + formatUsd(s.tipCents) + '</span></div>';
                }

                var payingHtml = '';
                if (s.mode === 'PAYING') {
                    payingHtml = 
                        '<div class="paying-banner" style="animation-delay: -' + (Date.now() % 2000) + 'ms;">' +
                        '  <div class="paying-icon">💳</div>' +
                        '  <div>' +
                        '    <div class="paying-title">Please follow card reader prompts / 请按刷卡机提示操作</div>' +
                        '    <div class="paying-sub">Tap, insert or swipe card / 请插卡、挥卡或刷卡</div>' +
                        '  </div>' +
                        '</div>';
                }

                container.innerHTML = 
                    '<div class="cart-pane">' +
                    '  <div class="cart-header">' +
                    '    <h2>Current Order (当前点单)</h2>' +
                    '    <div class="cart-count">' + itemsCount + ' items</div>' +
                    '  </div>' +
                    '  <div class="cart-items">' + itemsHtml + '</div>' +
                    '</div>' +
                    '<div class="summary-pane">' +
                    '  ' + loyaltyHtml +
                    '  <div class="summary-card">' +
                    '    <div class="summary-rows">' +
                    '      <div class="summary-row"><span>Subtotal (小计)</span><span>' + formatUsd(s.subtotalCents || 0) + '</span></div>' +
                    '      <div class="summary-row"><span>Tax (税费)</span><span>' + formatUsd(s.taxCents || 0) + '</span></div>' +
                    '      ' + discountsHtml +
                    '      ' + tipHtml +
                    '    </div>' +
                    '    <div class="total-box">' +
                    '      <div class="total-label">Total (合计)</div>' +
                    '      <div class="total-amount">' + formatUsd(s.totalCents || 0) + '</div>' +
                    '    </div>' +
                    '    ' + payingHtml +
                    '  </div>' +
                    '</div>';
            }
        }

        async function pollState() {
            try {
                var res = await fetch('/cfd/state');
                if (res.ok) {
                    var data = await res.json();
                    renderState(data);
                }
            } catch (e) {
                // Ignore transient network errors
            }
        }

        setInterval(pollState, 800);
        pollState();
    </script>
</body>
</html>"""
    }
}
