function showPopup() { location.hash = "popup"; }
