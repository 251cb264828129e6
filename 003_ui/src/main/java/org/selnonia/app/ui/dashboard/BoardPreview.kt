package org.selnonia.app.ui.dashboard

import org.selnonia.app.shared.board.BoardCategory
import org.selnonia.app.shared.board.BoardSummary

/** 대시보드에 보일 게시판 한 곳과 그 최근 글. */
data class BoardPreview(val category: BoardCategory, val posts: List<BoardSummary>)
