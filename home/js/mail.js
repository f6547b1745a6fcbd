function showOrhidden(id) {
	var e = document.getElementById(id);
	if (e) {
		e.style.display = e.style.display == 'none' ? '' : 'none';
	}
}
