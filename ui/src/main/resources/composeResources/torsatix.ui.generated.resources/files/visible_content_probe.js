// Reports whether the page body shows any visible content (text or a sized element).
(function () {
  var b = document.body;
  if (!b) return false;
  var r = b.getBoundingClientRect();
  return b.innerText.trim().length > 0 || (r.width > 0 && r.height > 0 && b.children.length > 0);
})();
