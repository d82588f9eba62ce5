/*
 * Turns a stream of observed portal page states into actions for the caller to run, keeping only
 * flags and timestamps between calls. Each step call compares the new state with lastState and
 * tracks how long a blank or unrecognised page has lasted. It also rate-limits reloads for blank
 * and timeout states using the companion thresholds, in seconds. The caller reports back through
 * unrecognizedPageRevealed and ideAutoOpenFinished, which stop repeat reveal and auto-open
 * actions. copy, equals and hashCode cover the same twelve fields, so a snapshot can be compared
 * with the live watcher.
 */
package com.caldazo.core

import java.time.Duration
import java.time.Instant

/**
 * 跟踪 [PortalState] 序列，输出 [Action] 的纯状态机：
 * - [step] 接一次新状态及时间戳，返回本次应由外层执行的动作列表
 * - 时间差由 [secondsSince] 转成秒(浮点)后与各阈值比较
 */
class PortalWatch {
	/** [step] 要求外层加载的目标页。 */
	enum class Destination {
		/** 课表页。 */
		schedule,

		/** 门户根。 */
		root,
	}

	sealed interface Action {
		/** 状态迁移(与上一次状态不同)。 */
		data class LogTransition(val from: PortalState?, val to: PortalState) : Action

		/** 加载一次 [destination]。 */
		data class Load(val destination: Destination) : Action

		/** 卡在白屏(已等过 [blankGrace] 且不在加载中)。 */
		data object LogBlankStuck : Action

		/** 开始同步课表。 */
		data object StartSync : Action

		/** 在 IDE 页自动展开查询表单，每次进入 IDE 仅一次。 */
		data object AutoOpenIDExpert : Action

		/** 页面长期未识别(超 [unrecognizedAfter])。 */
		data object RevealUnrecognizedPage : Action
	}

	/**
	 * Null only before the first step. It supplies LogTransition's from value and steers the
	 * timeout and blank/other branches, so it is updated last in step.
	 */
	var lastState: PortalState? = null
		private set

	/** 当前是否处于 IDE 页(由 [step] 按当前状态置位)。 */
	var onIDEPage: Boolean = false
		private set
	/**
	 * Set once a blank page outlasts blankGrace while not loading. Cleared as soon as any
	 * non-blank state arrives.
	 */
	var blankStuck: Boolean = false
		private set
	/**
	 * Set true by login or loginIDE and false by schedule or ide; other states leave it unchanged.
	 */
	var loginNeeded: Boolean = false
	var ideLogin: Boolean = false
		private set

	/** 外层报告的未识别页面路径。 */
	var unrecognizedPath: String? = null
		private set

	/** 是否在进入 IDE 页时自动展开查询表单(默认关)。 */
	var ideAutoOpenEnabled: Boolean = false

	/**
	 * Reset to false on each login state, so a later IDE visit can emit AutoOpenIDExpert again.
	 */
	private var ideAutoTapped: Boolean = false
	/**
	 * Start of the current run of blank states; null whenever the last state was not blank.
	 */
	private var blankSince: Instant? = null
	/**
	 * Time of the last schedule reload issued for a stuck blank page.
	 */
	private var blankRetryAt: Instant? = null
	/**
	 * Start of the current run of other states.
	 */
	private var otherSince: Instant? = null

	/**
	 * Time of the last root reload issued for timeout.
	 */
	private var timeoutReloadAt: Instant? = null

	/**
	 * 接一次状态并返回本次应执行的动作。唯一输入是(状态, 时间戳, 是否加载中)，唯一输出是动作。
	 */
	fun step(state: PortalState, now: Instant, isLoading: Boolean): List<Action> {
		val out = mutableListOf<Action>()
		if (state != lastState) {
			out.add(Action.LogTransition(from = lastState, to = state))
		}
		onIDEPage = state == PortalState.ide
		if (state == PortalState.blank) {
			// The first blank step records now as the start, so blank steps at t=0 and t=6 give
			// 6.0 seconds and reach blankGrace.
			val since = blankSince ?: now.also { blankSince = it }
			if (secondsSince(now, since) >= blankGrace) {
				if (!isLoading) {
					// LogBlankStuck is emitted only on the step that enters the stuck condition,
					// not on every later step.
					if (!blankStuck) out.add(Action.LogBlankStuck)
					blankStuck = true
					val retryAt = blankRetryAt
					// Reloads at most every blankRetryInterval: stuck at t=6 loads, t=12 skips,
					// and t=21 loads again.
					if (retryAt == null || secondsSince(now, retryAt) >= blankRetryInterval) {
						blankRetryAt = now
						out.add(Action.Load(Destination.schedule))
					}
				}
			}
		} else {
			blankSince = null
			blankStuck = false
			blankRetryAt = null
		}
		if (state == PortalState.other) {
			val since = otherSince ?: now.also { otherSince = it }
			// Requiring a null unrecognizedPath stops the reveal from repeating once the caller
			// reports it. Leaving other clears the path, so a later visit can reveal again.
			if (unrecognizedPath == null && secondsSince(now, since) >= unrecognizedAfter) {
				out.add(Action.RevealUnrecognizedPage)
			}
		} else {
			otherSince = null
			unrecognizedPath = null
		}

		when (state) {
			PortalState.schedule -> {
				loginNeeded = false
				// StartSync is emitted on every step while on schedule, not only on entry.
				out.add(Action.StartSync)
			}

			PortalState.login, PortalState.loginIDE -> {
				loginNeeded = true
				ideLogin = state == PortalState.loginIDE
				ideAutoTapped = false
			}

			PortalState.ide -> {
				loginNeeded = false
				if (ideAutoOpenEnabled && !ideAutoTapped) {
					out.add(Action.AutoOpenIDExpert)
				}
			}

			PortalState.timeout -> {
				/**
				 * 已在 timeout 且离上次重载不足 [timeoutRetryInterval] 秒就跳过，否则重载一次门户根。
				 * 首次进入 timeout 立即重载。
				 */
				val sinceReload = timeoutReloadAt
				// The first timeout after another state reloads at once. Timeout steps at t=0, 4
				// and 10 reload at 0 and 10, since 4 < 10 but 10 is not.
				val withinInterval = (
					lastState == PortalState.timeout &&
						sinceReload != null &&
						secondsSince(now, sinceReload) < timeoutRetryInterval
				)
				if (!withinInterval) {
					timeoutReloadAt = now
					out.add(Action.Load(Destination.root))
				}
			}

			PortalState.blank, PortalState.other -> {
				/** 从登录表单或 IDE 页掉进 blank/other 时重新加载课表页。 */
				val lastLogin = lastState?.isLoginForm == true
				// Fires only on the step that leaves login or IDE, because afterwards lastState is
				// itself blank or other.
				if (lastLogin || lastState == PortalState.ide) {
					out.add(Action.Load(Destination.schedule))
				}
			}
		}

		lastState = state
		return out
	}

	fun copy(): PortalWatch {
		val watch = PortalWatch()
		watch.lastState = lastState
		watch.onIDEPage = onIDEPage
		watch.blankStuck = blankStuck
		watch.loginNeeded = loginNeeded
		watch.ideLogin = ideLogin
		watch.unrecognizedPath = unrecognizedPath
		watch.ideAutoOpenEnabled = ideAutoOpenEnabled
		watch.ideAutoTapped = ideAutoTapped
		watch.otherSince = otherSince
		watch.blankSince = blankSince
		watch.blankRetryAt = blankRetryAt
		watch.timeoutReloadAt = timeoutReloadAt
		return watch
	}

	/** 参与 [equals]/[hashCode] 的全部状态。 */
	private fun fields(): List<Any?> =
		listOf(
			lastState,
			onIDEPage,
			blankStuck,
			loginNeeded,
			ideLogin,
			unrecognizedPath,
			ideAutoOpenEnabled,
			ideAutoTapped,
			otherSince,
			blankSince,
			blankRetryAt,
			timeoutReloadAt,
		)

	/**
	 * Compares state rather than identity, so two watchers fed the same steps are equal.
	 */
	override fun equals(other: Any?): Boolean = other is PortalWatch && fields() == other.fields()

	override fun hashCode(): Int = fields().hashCode()

	/** [reference] 到 [now] 的秒差(浮点)。 */
	private fun secondsSince(now: Instant, reference: Instant): Double =
		Duration.between(reference, now).toNanos() / 1E9

	companion object {
		const val blankRetryInterval: Double = 15.0
		const val timeoutRetryInterval: Double = 10.0
		const val blankGrace: Double = 6.0
		const val unrecognizedAfter: Double = 8.0
	}

	/** 记录已展示的未识别页面路径，此后不再重复发出 [Action.RevealUnrecognizedPage]。 */
	fun unrecognizedPageRevealed(path: String) {
		unrecognizedPath = path
	}

	/** IDE 查询表单自动展开的回执；`true` 表示本次进入 IDE 已展开过。 */
	fun ideAutoOpenFinished(done: Boolean) {
		// Only this call can set ideAutoTapped to true. Until then, each ide step with auto-open
		// enabled repeats AutoOpenIDExpert.
		ideAutoTapped = done
	}
}
